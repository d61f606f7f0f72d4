/*
 * Checks each image's cached thumbnail and preview files under root against their cache rows: the
 * path must stay inside root, and the file must be at most 6 MiB, match the stored size, decode as
 * an image and, for previews, match the stored hash. A valid file has its row touched and, when a
 * viewed-image repository is present, is copied into it and then removed from the cache. A file
 * that fails any check has its row marked CORRUPT.
 */
package com.zendalia.deviceinfo.data

import android.graphics.BitmapFactory
import com.zendalia.deviceinfo.data.local.CustomerImageFileCacheDao
import com.zendalia.deviceinfo.data.local.CustomerImageFileCacheEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CustomerImageCacheRepository(
    private val dao: CustomerImageFileCacheDao,
    internal val root: File,
    private val network: DeliveryNetworkAvailability,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
    private val viewedImages: ViewedImageRepository? = null,
) {
    /**
     * Runs on the IO dispatcher and returns the detail with every image unchanged, so validation
     * and migration happen only as side effects.
     */
    suspend fun decorate(accountId: String, storeId: String, detail: StoreCustomerDetail): StoreCustomerDetail = withContext(Dispatchers.IO) {
        detail.copy(
            images = detail.images.map { image ->
                val thumbnail = readyFile(accountId, storeId, detail.summary.id, image, "THUMBNAIL")
                val preview = readyFile(accountId, storeId, detail.summary.id, image, "PREVIEW")
                if (thumbnail != null) {
                    migrateFile(accountId, storeId, detail.summary.id, image, "THUMBNAIL", image.thumbnailUrl, thumbnail)
                }
                if (preview != null) {
                    migrateFile(accountId, storeId, detail.summary.id, image, "PREVIEW", image.publicUrl, preview)
                }
                image
            },
        )
    }

    private suspend fun readyFile(accountId: String, storeId: String, customerId: String, image: StoreCustomerImage, variant: String): File? {
        // With no ready row for this slot, file key and variant, nothing is cached and the variant
        // is skipped.
        val row = dao.loadReady(accountId, storeId, customerId, image.slot, image.fileKey, variant) ?: return null
        val file = File(root, row.relativePath)
        val valid = withContext(Dispatchers.IO) {
            val canonicalFile = file.canonicalPath
            val canonicalRoot = root.canonicalPath
            // Canonical paths resolve ".." segments in the stored relative path, and adding the
            // separator keeps a root of "/c" from accepting "/c2/x".
            canonicalFile.startsWith(canonicalRoot + File.separator) &&
                file.isFile &&
                file.length() <= 6L * 1024L * 1024L &&
                file.length() == row.byteSize &&
                canDecode(file) &&
                hasValidStoredHash(file, row)
        }
        if (valid) dao.touch(accountId, storeId, customerId, image.slot, image.fileKey, variant, nowEpochMillis())
        else dao.upsert(row.copy(state = "CORRUPT", updatedAtEpochMs = nowEpochMillis()))
        return if (valid) file else null
    }

    /**
     * Only previews that have a stored hash are hashed, and a hash recorded under any other
     * algorithm counts as a mismatch.
     */
    private fun hasValidStoredHash(file: File, row: CustomerImageFileCacheEntity): Boolean =
        if (row.variant != "PREVIEW" || row.objectHash.isBlank()) true
        else if (row.integrityAlgorithm != QINIU_ETAG_ALGORITHM) false
        else file.inputStream().buffered().use(::calculateQiniuEtag) == row.objectHash

    private fun canDecode(file: File): Boolean = BitmapFactory.Options()
        .apply { inJustDecodeBounds = true }
        .let {
            BitmapFactory.decodeFile(file.absolutePath, it)
            // Only the bounds are decoded, so a file that is not a readable image leaves
            // non-positive dimensions and fails.
            it.outWidth > 0 && it.outHeight > 0
        }

    // Hands a cached file over to the viewed-image store, then removes the file and its cache row.
    private suspend fun migrateFile(
        accountId: String,
        storeId: String,
        customerId: String,
        image: StoreCustomerImage,
        variant: String,
        uri: String,
        file: File,
    ) {
        val repository = viewedImages ?: return
        val bytes = file.readBytes()
        // If the import fails, the file and its row stay as they were.
        if (!repository.importViewed(uri, bytes, accountId, storeId)) return
        // The row is dropped only once the file is gone, so a file that could not be deleted keeps
        // its row.
        if (!file.delete() && file.exists()) return
        dao.delete(accountId, storeId, customerId, image.slot, image.fileKey, variant)
    }

    private companion object {
        const val QINIU_ETAG_ALGORITHM = "QINIU_ETAG"
    }
}
