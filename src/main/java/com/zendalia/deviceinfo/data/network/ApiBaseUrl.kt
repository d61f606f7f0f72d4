/*
 * The one API host for every client and the realtime socket: BuildConfig.API_BASE_URL, unless a
 * run sets the system property zendalia.api.baseUrl or a test sets ApiBaseUrl.value.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.BuildConfig
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

object ApiBaseUrl {
    @Volatile
    var value: String = System.getProperty("zendalia.api.baseUrl") ?: BuildConfig.API_BASE_URL
}

// An http(s) URL without query or fragment; the result always ends in a slash.
fun validatedApiBaseUrl(baseUrl: String): HttpUrl {
    val url = baseUrl.trim().toHttpUrl()
    require(url.query == null && url.fragment == null) { "API base URL must not carry a query" }
    return if (url.encodedPath.endsWith("/")) url else url.newBuilder().addPathSegment("").build()
}
