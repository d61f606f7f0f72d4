/*
 * Returns the upload payload for one appeal photo, using the given authorization and the
 * "recharge-evidence" label passed to QiniuUploadClient. The temporary file lives in the
 * activity's cache directory and is removed in the finally block, even when the upload throws.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.FileUploadAuthorizationPayload
import com.zendalia.deviceinfo.data.network.ObjectUploadSource
import com.zendalia.deviceinfo.data.network.QiniuUploadClient
import com.zendalia.deviceinfo.data.network.QiniuUploadPayload
import java.io.File
import kotlinx.coroutines.launch

// Writes the photo bytes to a temporary file, uploads it and reports progress on the activity scope.
private class AppealPhotoUpload(
    private val activity: RechargeAppealActivity,
    private val photo: RechargeAppealActivity.Photo,
    private val auth: FileUploadAuthorizationPayload,
) : suspend () -> QiniuUploadPayload {
    override suspend operator fun invoke(): QiniuUploadPayload {
        val derived = File.createTempFile("appeal-derived-", ".png", activity.cacheDir)
        try {
            derived.writeBytes(photo.bytes)
            ObjectUploadSource.temporary(derived, "image/png").use { source ->
                return QiniuUploadClient(activity.contentResolver).upload(source, auth, "recharge-evidence") { percent ->
                    activity.scope.launch {
                        // Progress text is only set while the photo is still listed, has no key
                        // yet, and has an active upload job. Late callbacks after removal,
                        // completion or cancellation therefore change nothing.
                        if (activity.photos.contains(photo) && photo.key.isEmpty() && photo.uploading && photo.job?.isActive == true) activity.setPhotoStatus(photo, "上传中 $percent%")
                    }
                }
            }
        } finally {
            derived.delete()
        }
    }
}
