/*
 * Runs an optional pre-upload step on a picked image and then hands back the URI to keep.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast

internal fun prepareCustomerSelection(
    context: Context,
    prepare: ((String, String, Uri, (Result<Unit>) -> Unit) -> Unit)?,
    purpose: String,
    slot: String,
    uri: Uri?,
    completed: (Uri?) -> Unit
) {
    // When there is no image or no step, the URI passes through unchanged.
    if (uri == null || prepare == null) {
        completed(uri)
        return
    }
    prepare(purpose, slot, uri) { result ->
        result.onSuccess { completed(uri) }
        result.onFailure {
            Toast.makeText(
                context,
                it.message ?: "图片预上传失败，请重新选择",
                Toast.LENGTH_LONG
            ).show()
            // After a failed upload, null is returned so the selection is dropped.
            completed(null)
        }
    }
}
