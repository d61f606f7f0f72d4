/*
 * Builds the default client, whose 20-second call timeout bounds each whole request including its
 * body.
 */
@file:JvmName("BoundedRemoteFileDownloaderKt")

package com.zendalia.deviceinfo.data.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal fun createRemoteFileHttpClient(): OkHttpClient =
    OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()
