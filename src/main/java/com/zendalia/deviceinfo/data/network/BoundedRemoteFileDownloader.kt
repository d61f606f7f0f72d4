/*
 * Downloads a file over HTTP into memory under a byte cap, resuming a dropped transfer with Range
 * requests. Each response is appended to one shared buffer by appendBytes. When a body ends early,
 * createRequest asks for the rest from the bytes already held. parseContentRange checks that each
 * resumed part continues the same file. Network failures, refused statuses, mismatched ranges and
 * oversized files all give null rather than an exception.
 */
@file:JvmName("BoundedRemoteFileDownloaderKt")

package com.zendalia.deviceinfo.data.network

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class BoundedRemoteFileDownloader(
    private val client: OkHttpClient = createRemoteFileHttpClient()
) {
    /**
     * A failed first call gives null; otherwise downloadResponses decides the result.
     */
    fun download(url: String, maximumBytes: Long): ByteArray? {
        val response = try {
            client.newCall(createRequest(url)).execute()
        } catch (_: IOException) {
            return null
        }
        return downloadResponses(response, url, maximumBytes)
    }

    private fun downloadResponses(
        initialResponse: Response, url: String, maximumBytes: Long
    ): ByteArray? {
        val output = ByteArrayOutputStream()
        // Stays -1 when neither Content-Range nor Content-Length gives a size.
        var totalBytes = UNKNOWN_LENGTH
        var nextResponse = initialResponse

        repeat(MAXIMUM_RESPONSE_ATTEMPTS) {
            val attemptedPrefixBytes = output.size().toLong()
            // A return inside this block leaves the whole method, and use still closes the
            // response.
            val responseWasComplete = nextResponse.use { response ->
                if (!response.isSuccessful) return null
                val range = response.header("Content-Range")?.let(::parseContentRange)
                // The first response fixes the expected size. Each resumed response must be a 206
                // whose range starts where the buffer ends and keeps the same total, e.g. "bytes
                // 600-999/1000" after 600 bytes.
                if (attemptedPrefixBytes == 0L) {
                    totalBytes = range?.total ?: response.body!!.contentLength()
                } else if (
                    response.code != HTTP_PARTIAL_CONTENT ||
                    range == null ||
                    range.start != attemptedPrefixBytes ||
                    range.total != totalBytes
                ) {
                    return null
                }
                // An empty or oversized file is refused before any body is read.
                if (totalBytes == 0L || totalBytes > maximumBytes) return null

                try {
                    response.body!!.byteStream().use { input ->
                        appendBytes(input, output, maximumBytes)
                    }
                    true
                } catch (_: FileSizeLimitException) {
                    return null
                } catch (_: IOException) {
                    // A broken stream keeps the bytes read so far, so the next attempt resumes
                    // from them.
                    false
                }
            }

            val downloadedBytes = output.size().toLong()
            when {
                // With an unknown size, only a body that ended without an I/O error counts as
                // complete.
                downloadedBytes == totalBytes || (
                    totalBytes < 0L &&
                        responseWasComplete
                ) -> return output.toByteArray().takeIf { it.isNotEmpty() }
                // A response that added no bytes stops the download instead of retrying the same
                // offset.
                downloadedBytes <= attemptedPrefixBytes ||
                    downloadedBytes > maximumBytes ||
                    (totalBytes > 0L && downloadedBytes > totalBytes) -> return null
            }

            if (it == MAXIMUM_RESPONSE_ATTEMPTS - 1) return null
            // Resume the transfer from the bytes already received.
            nextResponse = try {
                client.newCall(createRequest(url, rangeStart = downloadedBytes)).execute()
            } catch (_: IOException) {
                return null
            }
        }
        return null
    }

    private fun appendBytes(
        input: InputStream, output: ByteArrayOutputStream, maximumBytes: Long
    ) {
        val buffer = ByteArray(READ_BUFFER_BYTES)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // The cap is checked before writing, so the buffer never grows past maximumBytes.
            if (output.size().toLong() + read > maximumBytes) {
                throw FileSizeLimitException()
            }
            output.write(buffer, 0, read)
        }
    }

    private fun createRequest(url: String, rangeStart: Long? = null): Request {
        val builder = Request.Builder()
            .url(url)
            .header("Accept-Encoding", "identity")
            .header("Connection", "close")
        rangeStart?.let { builder.header("Range", "bytes=$it-") }
        return builder.get().build()
    }

    private fun parseContentRange(value: String): ContentRange? {
        if (!value.startsWith("bytes ")) return null
        val rangeAndTotal = value.removePrefix("bytes ")
        val start = rangeAndTotal.substringBefore('-').toLongOrNull() ?: return null
        val total = rangeAndTotal.substringAfter('/', "").toLongOrNull() ?: return null
        return ContentRange(start, total)
    }

    private companion object {
        const val UNKNOWN_LENGTH = -1L
        const val HTTP_PARTIAL_CONTENT = 206
        const val MAXIMUM_RESPONSE_ATTEMPTS = 4
        const val READ_BUFFER_BYTES = 16 * 1024
    }
}

/*
 * Builds the default client, whose 20-second call timeout bounds each whole request including its
 * body.
 */
internal fun createRemoteFileHttpClient(): OkHttpClient =
    OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()
