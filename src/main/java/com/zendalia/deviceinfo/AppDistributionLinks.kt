/*
 * The one check an update link passes before the app downloads it or shows a download button: an
 * absolute https address with a host whose path names an .apk file. apkURL returns the address in
 * its normal form, or null for anything else.
 */
package com.zendalia.deviceinfo

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal object AppDistributionLinks {
    fun apkURL(value: String): String? {
        val url = value.trim().toHttpUrlOrNull() ?: return null
        if (!url.isHttps || url.host.isEmpty()) return null
        if (!url.encodedPath.lowercase().endsWith(".apk")) return null
        return url.toString()
    }
}
