/*
 * Prepares, uploads and reads back an employee's ID-card images. A picked image URI can be
 * processed early by prepareSelection and kept in the prepared map under its URI string. upload
 * then takes that source, or prepares one on the spot, and asks the API for an authorization. It
 * sends the bytes through the uploader, confirms with the API and checks that the returned
 * employee record carries the same file key. Previews and originals are read through viewedImages,
 * and clearPrepared closes sources that were never uploaded.
 */
package com.zendalia.deviceinfo.data

import android.content.ContentResolver
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.EmployeeIdentityUploadAuthorizationRequest
import com.zendalia.deviceinfo.data.network.FileUploadConfirmationRequest
import com.zendalia.deviceinfo.data.network.ObjectUploadSource
import com.zendalia.deviceinfo.data.network.QiniuUploadClient
import com.zendalia.deviceinfo.data.network.StoreJobEmployeeStatePayload
import com.zendalia.deviceinfo.data.network.employeeIdentityContent
import com.zendalia.deviceinfo.data.network.isHttpResourceUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class EmployeeIdentityFileRepository(
    private val contentResolver: ContentResolver,
    private val api: EggApiClient,
    private val cacheDirectory: File,
    private val uploader: QiniuUploadClient = QiniuUploadClient(contentResolver),
    private val viewedImages: ViewedImageRepository,
) {
    suspend fun prepareSelection(imageUri: String) = withContext(Dispatchers.IO) {
        val uri = Uri.parse(imageUri)
        // Caps the number of prepared sources by evicting one entry once the limit is reached.
        if (prepared.size >= MAX_PREPARED_IMAGES) prepared.keys.firstOrNull()?.let { prepared.remove(it)?.close() }
        val source = EmployeeIdentityImageProcessor(contentResolver, cacheDirectory)
            .prepare(uri, normalizedMimeType(uri), resolveFileSize(uri))
        // put returns any source already stored for the same URI, so preparing a URI again
        // replaces the old source and closes it.
        prepared.put(imageUri, source)?.close()
    }

    fun clearPrepared() {
        prepared.values.forEach(ObjectUploadSource::close)
        prepared.clear()
    }

    suspend fun upload(
        employeeId: Long,
        side: String,
        imageUri: String,
    ): StoreJobEmployeeStatePayload = withContext(Dispatchers.IO) {
        // The side is checked before any content or network access, so a bad side fails without
        // side effects.
        require(side == IDENTITY_FRONT || side == IDENTITY_BACK) { "身份证图片方向不正确" }
        val uri = Uri.parse(imageUri)
        val mimeType = normalizedMimeType(uri)
        val fileSize = resolveFileSize(uri)
        // Removing the entry means a prepared source is used by one upload only, and use closes it
        // whether the upload succeeds or throws.
        val source = prepared.remove(imageUri)
            ?: EmployeeIdentityImageProcessor(contentResolver, cacheDirectory).prepare(uri, mimeType, fileSize)
        source.use { prepared ->
            val authorization = api.requestEmployeeIdentityUpload(
                employeeId = employeeId,
                side = side,
                request = EmployeeIdentityUploadAuthorizationRequest(
                    clientRequestId = UUID.randomUUID().toString(),
                    mimeType = prepared.mimeType,
                    fileSize = prepared.fileSize,
                ),
            )
            // This check runs after authorization but before any bytes are sent, and the server
            // sets the limit.
            require(prepared.fileSize <= authorization.maximumFileSizeBytes) { "身份证图片超过服务端限制" }
            val uploaded = uploader.upload(prepared, authorization, "employee-identity-$side")
            val response = api.confirmEmployeeIdentityUpload(
                employeeId = employeeId,
                side = side,
                fileKey = authorization.fileKey,
                request = FileUploadConfirmationRequest(
                    objectKey = uploaded.key,
                    hash = uploaded.hash,
                    fileSize = uploaded.fileSize,
                    mimeType = uploaded.mimeType,
                ),
            )
            // Employee ids come back as strings, so an id that is not a number never matches.
            val employee = response.employees.firstOrNull { it.id.toLongOrNull() == employeeId }
                ?: error("服务端未返回刚上传身份证的员工")
            val returnedFile = if (side == IDENTITY_FRONT) employee.identityFront else employee.identityBack
            // The upload has already finished here, but the call still fails unless the returned
            // side names this authorization's file key.
            require(returnedFile?.fileKey == authorization.fileKey) { "服务端尚未确认身份证原图" }
            response
        }
    }

    suspend fun loadPreview(thumbnailUrl: String): Bitmap =
        withContext(Dispatchers.IO) {
            // Only http resource URLs reach the image cache.
            require(isHttpResourceUrl(thumbnailUrl)) { "身份证缩略图地址不正确" }
            viewedImages.load(thumbnailUrl) ?: error("身份证缩略图无法显示")
        }

    suspend fun loadOriginal(
        employeeId: Long,
        side: String,
        fileKey: String,
    ): Bitmap {
        require(side == IDENTITY_FRONT || side == IDENTITY_BACK) { "身份证图片方向不正确" }
        // Including fileKey gives each uploaded file its own entry, e.g. employee 42, side front,
        // key k1 gives "employee-identity:42:front:k1:original".
        val cacheKey = "employee-identity:$employeeId:$side:$fileKey:original"
        return viewedImages.loadAuthenticated(cacheKey) {
            api.employeeIdentityContent(employeeId, side).bytes
        }
    }

    private fun normalizedMimeType(uri: Uri): String {
        // For example " IMAGE/JPG" becomes "image/jpeg"; a null type becomes an empty string,
        // which the check below rejects.
        val mimeType = contentResolver.getType(uri)?.trim()?.lowercase().orEmpty()
            .let { if (it == "image/jpg") "image/jpeg" else it }
        require(mimeType in ALLOWED_IDENTITY_MIME_TYPES) { "身份证只支持 JPG、PNG、WebP 或 HEIC 图片" }
        return mimeType
    }

    /**
     * Tries the provider's SIZE column first, then the descriptor length, and gives -1 when
     * neither is known.
     */
    private fun resolveFileSize(uri: Uri): Long {
        contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            val size = readSizeFromCursor(cursor)
            if (size >= 0) return size
        }
        return contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
    }

    private fun readSizeFromCursor(cursor: Cursor): Long {
        // An empty cursor or a missing or null SIZE column yields -1, so the caller falls back to
        // the descriptor.
        if (!cursor.moveToFirst()) return -1L
        val sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE)
        return if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) cursor.getLong(sizeColumn) else -1L
    }

    /**
     * Keyed by the exact URI string given to prepareSelection, so upload must pass the same string
     * to reuse a source.
     */
    private val prepared = ConcurrentHashMap<String, ObjectUploadSource>()

    private companion object {
        const val MAX_PREPARED_IMAGES = 8
        const val IDENTITY_FRONT = "front"
        const val IDENTITY_BACK = "back"
        val ALLOWED_IDENTITY_MIME_TYPES = setOf(
            "image/jpeg",
            "image/png",
            "image/webp",
            "image/heic",
            "image/heif",
        )
    }
}
