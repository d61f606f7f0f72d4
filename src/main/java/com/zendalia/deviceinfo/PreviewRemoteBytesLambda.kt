/*
 * Downloads the body at a URL with a blocking OkHttp call and returns it as bytes, stopping after
 * about 5 MiB.
 */
package com.zendalia.deviceinfo

import java.io.ByteArrayOutputStream

import okhttp3.OkHttpClient
import okhttp3.Request

private class PreviewRemoteBytesLambda(
    private val url: String
) {
    operator fun invoke(): ByteArray {
            val request = Request.Builder().url(url).build()
            OkHttpClient().newCall(request).execute().use { response ->
                check(response.isSuccessful)
                response.body.byteStream().use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    // Stop reading once roughly 5 MiB have been collected
                    while (output.size() <= 5242880) {
                        // The size limit is tested before each read, so the result can pass
                        // 5242880 bytes by up to one buffer.
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                    }
                    return output.toByteArray()
                }
            }
        }
}
