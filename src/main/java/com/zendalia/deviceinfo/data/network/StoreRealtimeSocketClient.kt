/*
 * Builds the OkHttp client and endpoint URL for a long-lived realtime socket session.
 */
package com.zendalia.deviceinfo.data.network

import java.net.Proxy
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl
import okhttp3.OkHttpClient

fun createStoreRealtimeSocketHttpClient(debugBuild: Boolean): OkHttpClient {
    // Only connecting is time-limited; zero read, call and ping values disable those limits, so an
    // idle socket is never cut off.
    return OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(0, TimeUnit.SECONDS)
        .apply {
            // Debug builds bypass any system proxy.
            if (debugBuild) {
                proxy(Proxy.NO_PROXY)
            }
        }
        .build()
}

fun createSessionRealtimeSocketUrl(baseUrl: String): HttpUrl {
    return validatedApiBaseUrl(baseUrl)
        .newBuilder()
        .addPathSegments("api/v1/session/realtime/socket")
        .build()
}
