/*
 * Reads identity-image bytes under a size cap and builds the API's OkHttp client, whose six-second
 * call timeout also drives a matching per-second countdown.
 */
package com.zendalia.deviceinfo.data.network

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlin.ranges.IntProgression
import okhttp3.OkHttpClient

/**
 * Shared by the client's call timeout and the countdown, so changing it changes both.
 */
const val SERVER_CONNECTION_TIMEOUT_SECONDS = 6L

// Reads the whole stream, rejecting empty content and content larger than 15 MiB.
fun InputStream.readBoundedIdentityBytes(): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var totalBytes = 0L
    val input = this
    // use closes the stream even when the size check throws partway.
    input.use { stream ->
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            totalBytes += read
            if (totalBytes > 15728640L) throw IOException("身份证图片超过服务端限制")
            output.write(buffer, 0, read)
        }
    }
    // Checked after the stream is closed, so a stream that yields no bytes fails here.
    if (totalBytes < 1L) throw IOException("身份证图片内容为空")
    return output.toByteArray()
}

fun createDefaultEggApiHttpClient(debugBuild: Boolean = false): OkHttpClient {
    val builder = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(SERVER_CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    if (debugBuild) builder.proxy(Proxy.NO_PROXY)
    return builder.build()
}

/**
 * Yields 6, 5, 4, 3, 2, 1, six ticks ending at 1 rather than 0.
 */
fun serverConnectionCountdownSeconds(): IntProgression =
    SERVER_CONNECTION_TIMEOUT_SECONDS.toInt() downTo 1
