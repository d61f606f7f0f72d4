/*
 * Whether a string is an absolute http or https address with a host, the only kind of image or
 * payment link the app loads or renders.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

fun isHttpResourceUrl(value: String): Boolean {
    val url = value.trim().takeIf { it == value }?.toHttpUrlOrNull() ?: return false
    return url.host.isNotEmpty()
}

@JvmName("isHttpResourceUrlExtension")
fun String.isHttpResourceUrl(): Boolean = isHttpResourceUrl(this)
