/*
 * Finds a payment image stored earlier under a per-store subdirectory. It returns the file only
 * when its path, size and Qiniu ETag all match the server record, and gives null on any mismatch
 * instead of throwing.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.StoreFilePayload
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream

class PaymentImageCache(filesDirectory: File) {
    private val rootDirectory = File(filesDirectory, "payment-images")

    fun verifiedFile(storeId: String, record: StoreFilePayload): File? {
        // Store ids must be 1 to 19 digits with no leading zero, so each id forms a single path
        // segment.
        if (!storeId.matches(Regex("[1-9][0-9]{0,18}")) || record.storeId != storeId) {
            return null
        }
        val fileKey = record.objectKey.substringAfterLast('/')
        if (!fileKey.matches(Regex("[A-Za-z0-9._-]{1,180}")) ||
            fileKey in setOf(".", "..")
        ) {
            return null
        }
        val storeDirectory = File(rootDirectory, storeId)
        val cachedFile = File(storeDirectory, fileKey)
        val canonicalPath = cachedFile.canonicalPath
        // The canonical-path prefix rejects keys that resolve outside the root, and the size range
        // allows 1 byte to 6 MiB inclusive.
        if (!canonicalPath.startsWith("${rootDirectory.canonicalPath}${File.separator}") ||
            !cachedFile.isFile ||
            cachedFile.length() !in 1L until 6L * 1024L * 1024L + 1L ||
            cachedFile.length() != record.fileSize ||
            record.objectHash.isBlank()
        ) {
            return null
        }
        val actualHash = cachedFile.inputStream().buffered().use(::calculateQiniuEtag)
        return cachedFile.takeIf { actualHash == record.objectHash }
    }
}
