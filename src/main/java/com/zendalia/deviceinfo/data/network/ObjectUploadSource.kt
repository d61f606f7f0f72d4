/*
 * Describes an image awaiting upload, with its MIME type and size, backed by either a content URI
 * or a temporary file chosen by the factory functions. Callers open a stream through a
 * ContentResolver and close the source afterwards, which deletes the file only when it is
 * temporary.
 */
package com.zendalia.deviceinfo.data.network

import android.content.ContentResolver
import android.net.Uri

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream

class ObjectUploadSource private constructor(
    val mimeType: String,
    val fileSize: Long,
    private val contentUri: Uri?,
    private val temporaryFile: File?
) : Closeable {
    /**
     * The temporary file is tried before the URI; a null stream from the resolver also ends in
     * IOException.
     */
    fun openStream(contentResolver: ContentResolver?): InputStream =
        temporaryFile?.inputStream()
            ?: contentUri?.let { contentResolver?.openInputStream(it) }
            ?: throw IOException("无法读取待上传图片")

    override fun close() {
        temporaryFile?.delete()
    }

    companion object {
        fun original(
            uri: Uri,
            mimeType: String,
            fileSize: Long
        ) = ObjectUploadSource(
            mimeType = mimeType,
            fileSize = fileSize,
            contentUri = uri,
            temporaryFile = null
        )

        fun temporary(file: File, mimeType: String) = ObjectUploadSource(
            mimeType = mimeType,
            fileSize = file.length(),
            contentUri = null,
            temporaryFile = file
        )

        /**
         * Unlike temporary, the file is held by URI, so close leaves it on disk.
         */
        fun durable(file: File, mimeType: String) = ObjectUploadSource(
            mimeType = mimeType,
            fileSize = file.length(),
            contentUri = Uri.fromFile(file),
            temporaryFile = null
        )
    }
}
