/*
 * Writes the derived loss-photo bytes to a temporary PNG in the cache directory, wraps the file as
 * a temporary upload source and sends it through the Qiniu client under the given authorization.
 * Each progress percent is relaunched on the activity scope to update the row keyed by expected.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.FileUploadAuthorizationPayload
import com.zendalia.deviceinfo.data.network.ObjectUploadSource
import com.zendalia.deviceinfo.data.network.QiniuUploadClient
import com.zendalia.deviceinfo.data.network.QiniuUploadPayload

import java.io.File

import kotlinx.coroutines.launch

internal suspend fun StoreOperatingLossActivity.uploadLossPhoto(
    bytes: ByteArray,
    auth: FileUploadAuthorizationPayload,
    expected: String
): QiniuUploadPayload {
    val file = File.createTempFile("loss-derived-", ".png", cacheDir)
    return try {
        file.writeBytes(bytes)
        ObjectUploadSource.temporary(file, "image/png").use { upload ->
            QiniuUploadClient(contentResolver).upload(
                upload,
                auth,
                "operating-loss-evidence",
                { percent -> scope.launch { updatePhotoUploadProgress(expected, percent) } }
            )
        }
    } finally {
        // Runs even when writing or uploading throws, so the temp file never outlives the call.
        file.delete()
    }
}
