/*
 * Adapts MainImagePickerController to an activity-result function that passes the request code,
 * result code and nullable Intent to handleActivityResult and returns its Boolean.
 */
package com.zendalia.deviceinfo

import android.content.Intent

internal class OnActivityResultPicker(
    private val receiver: MainImagePickerController,
) : Function3<Int, Int, Intent?, Boolean> {
    override fun invoke(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return receiver.handleActivityResult(requestCode, resultCode, data)
    }
}
