/*
 * Shows upload progress for one upload, but only while that upload is still current, still running
 * and has no stored key yet.
 */
package com.zendalia.deviceinfo

private class StartPhotoUploadProgressLambda(
    private val activity: StoreOperatingLossActivity,
    private val expected: String,
    private val percent: Int
) {
    operator fun invoke() {
        if (activity.photoUploading && activity.photoUploadID == expected && activity.photoKey.isEmpty() &&
            activity.photoJob?.isActive == true
        ) {
            activity.photoStatus = "上传中 $percent%"
            activity.form.photo.text = "${activity.photoStatus} · 点击移除"
        }
    }
}

internal fun StoreOperatingLossActivity.updatePhotoUploadProgress(expected: String, percent: Int) =
    StartPhotoUploadProgressLambda(this, expected, percent)()
