/*
 * Streams an ObjectUploadSource through a ContentResolver as an OkHttp request body, reporting
 * percent progress and throwing IOException when the bytes read overrun the declared size or the 5
 * MiB cap, or end short.
 */
package com.zendalia.deviceinfo.data.network

import android.content.ContentResolver
import java.io.IOException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

internal class UploadSourceRequestBody(
    private val resolver: ContentResolver?,
    private val source: ObjectUploadSource,
    private val progress: ((Int) -> Unit)?
) : RequestBody() {
    private val mediaType = source.mimeType.toMediaType()
    override fun contentLength(): Long = source.fileSize
    override fun contentType(): MediaType = mediaType
    override fun writeTo(sink: BufferedSink) {
        source.openStream(resolver).use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var sent = 0L
            var last = -1
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                sent += read
                // Upload is capped at 5 MiB
                if (sent > source.fileSize || sent > 5242880L) throw IOException("图片读取超过上传大小上限")
                sink.write(buffer, 0, read)
                // For a 200-byte file after 50 bytes, 5000/200 gives 25. The callback fires only
                // when the whole percent changes, and last starts at -1 so the first value is
                // always reported.
                val percent = ((sent * 100L) / source.fileSize).toInt().coerceIn(0, 100)
                if (percent != last) {
                    progress?.invoke(percent)
                    last = percent
                }
            }
            // A stream that ends early leaves sent below fileSize, which no longer matches the
            // length contentLength declared.
            if (sent != source.fileSize) throw IOException("所选图片大小在上传期间发生变化")
        }
    }
}
