/*
 * Fetches and uploads a store's payment QR code images. Synchronizing reads active QR file records
 * from the API, hands any verified cached copy to the optional viewed-image store, and returns
 * references keyed by business key. Uploading checks the picked image's MIME type and size,
 * compresses it, requests an upload authorization, sends the bytes through the upload client, then
 * confirms with the API and checks the returned record. All network and file work runs on the IO
 * dispatcher.
 */
package com.zendalia.deviceinfo.data

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.FileUploadConfirmationRequest
import com.zendalia.deviceinfo.data.network.PaymentQRUploadAuthorizationRequest
import com.zendalia.deviceinfo.data.network.QiniuUploadClient
import com.zendalia.deviceinfo.data.network.StoreFilePayload
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StoreFileRepository(
    private val contentResolver: ContentResolver,
    private val api: EggApiClient,
    cacheDirectory: File,
    filesDirectory: File,
    private val uploader: QiniuUploadClient = QiniuUploadClient(contentResolver),
    private val compressor: PaymentImageCompressor = PaymentImageCompressor(contentResolver, cacheDirectory),
    private val imageCache: PaymentImageCache = PaymentImageCache(filesDirectory),
    private val viewedImages: ViewedImageRepository? = null,
) {
    data class PaymentImageReference(
        val record: StoreFilePayload,
        val displayUri: String,
    )

    suspend fun synchronizePaymentQRCodeImages(expectedStoreId: String): Map<String, String> {
        /**
         * Keeps only the display URI, which here is always the record's public URL.
         */
        return synchronizePaymentQRCodeReferences(expectedStoreId)
            .mapValues { (_, reference) -> reference.displayUri }
    }

    suspend fun synchronizePaymentQRCodeReferences(expectedStoreId: String): Map<String, PaymentImageReference> =
        withContext(Dispatchers.IO) {
            // Only records for this store that are ACTIVE and have a non-blank public URL survive;
            // if two share a business key, toMap keeps the later one.
            val active = api.activePaymentQRFiles()
                .records
                .filter { it.storeId == expectedStoreId && it.status == "ACTIVE" && it.publicUrl.isNotBlank() }
            active.map { record ->
                // A verified cached image is handed to the viewed-image store; the cached copy is dropped once imported.
                imageCache.verifiedFile(expectedStoreId, record)?.let { file ->
                    val imported = viewedImages?.importViewed(record.publicUrl, file.readBytes(), expectedStoreId = expectedStoreId) == true
                    if (imported) file.delete()
                }
                // The reference is built whether or not a cached file existed or was imported.
                record.businessKey to PaymentImageReference(record, record.publicUrl)
            }.toMap()
        }

    suspend fun uploadPaymentQRCode(
        imageUri: Uri,
        channelType: String,
        channelKey: String,
        expectedStoreId: String,
        stagedActivation: Boolean = false,
    ): PaymentImageReference = withContext(Dispatchers.IO) {
        // A missing type becomes an empty string, which is not in the allowed set and so fails the
        // check below.
        val mimeType = contentResolver.getType(imageUri)?.lowercase()?.trim().orEmpty()
        require(mimeType in ALLOWED_PAYMENT_QR_MIME_TYPES) { "只支持 JPG、PNG、WebP、GIF 或 BMP 收款码图片" }
        // Returns -1 when the size cannot be found, so the range check below rejects unknown sizes
        // as well as empty files.
        val sourceSize = resolveFileSize(imageUri)
        require(sourceSize in 1..MAXIMUM_SOURCE_PAYMENT_QR_FILE_SIZE) { "待处理收款码图片必须小于或等于 25MB" }
        // The 25 MB limit applies to the source, while the 5 MB limit is checked only after
        // compression.
        val prepared = compressor.prepare(
            imageUri = imageUri,
            fileSize = sourceSize,
            purpose = UploadImagePurpose.PAYMENT_QR,
        )
        // use closes the prepared image when the block ends, including when any require below
        // throws.
        prepared.use { compressed ->
            require(compressed.fileSize in 1..MAXIMUM_PAYMENT_QR_FILE_SIZE) { "收款码图片压缩后必须小于或等于 5MB" }
            val authorization = api.requestPaymentQRUpload(
                PaymentQRUploadAuthorizationRequest(
                    clientRequestId = UUID.randomUUID().toString(),
                    channelType = channelType,
                    channelKey = channelKey,
                    mimeType = compressed.mimeType,
                    fileSize = compressed.fileSize,
                    activationMode = if (stagedActivation) "CONFIGURATION_SAVE" else "IMMEDIATE",
                ),
            )
            // The server's limit may be tighter than the local 5 MB one; for example, a 4 MB image
            // fails here if the authorization allows 3 MB.
            require(compressed.fileSize <= authorization.maximumFileSizeBytes) { "收款码图片超过服务端限制" }
            val uploaded = uploader.upload(compressed, authorization)
            val record = api.confirmPaymentQRUpload(
                uploadAuthorizationId = authorization.fileKey,
                request = FileUploadConfirmationRequest(
                    objectKey = uploaded.key,
                    hash = uploaded.hash,
                    fileSize = uploaded.fileSize,
                    mimeType = uploaded.mimeType,
                ),
            )
            require(record.storeId == expectedStoreId) { "服务端返回了其他店铺的文件记录" }
            // A staged upload asked for the CONFIGURATION_SAVE scope, so its confirmed record must
            // be VERIFIED rather than ACTIVE.
            val expectedStatus = if (stagedActivation) "VERIFIED" else "ACTIVE"
            require(record.status == expectedStatus && record.publicUrl.isNotBlank()) { "服务端尚未确认收款码文件" }
            // The compressed bytes are stored under the public URL so the uploaded image can be
            // shown without downloading it again.
            compressed.openStream(contentResolver).use { input ->
                viewedImages?.importViewed(record.publicUrl, input.readBytes())
            }
            PaymentImageReference(record, record.publicUrl)
        }
    }

    private companion object {
        /**
         * 5 × 1024 × 1024 = 5,242,880 bytes.
         */
        const val MAXIMUM_PAYMENT_QR_FILE_SIZE = 5L * 1024L * 1024L
        const val MAXIMUM_SOURCE_PAYMENT_QR_FILE_SIZE = 25L * 1024L * 1024L
        val ALLOWED_PAYMENT_QR_MIME_TYPES = setOf(
            "image/jpeg",
            "image/jpg",
            "image/png",
            "image/webp",
            "image/gif",
            "image/bmp",
            "image/x-bmp",
            "image/x-ms-bmp",
        )
    }

    private fun resolveFileSize(imageUri: Uri): Long {
        contentResolver.query(imageUri, arrayOf(android.provider.OpenableColumns.SIZE), null, null, null)
            ?.use { cursor -> readSizeFromCursor(cursor).takeIf { it >= 0L }?.let { return it } }
        contentResolver.openAssetFileDescriptor(imageUri, "r")
            ?.use { descriptor -> return descriptor.length }
        // Reached only when both the query and the descriptor yield nothing.
        return -1L
    }

    private fun readSizeFromCursor(cursor: Cursor): Long {
        // An empty cursor, a missing column or a null value all give -1.
        if (!cursor.moveToFirst()) return -1L
        val columnIndex = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE)
        return if (columnIndex >= 0 && !cursor.isNull(columnIndex)) cursor.getLong(columnIndex) else -1L
    }
}
