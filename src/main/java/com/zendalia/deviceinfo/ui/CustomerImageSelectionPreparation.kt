/*
 * Wraps an image preparation action so that only one preparation can run at a time. count tracks
 * the one in progress.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast

internal class CustomerImageSelectionPreparation(
    private val context: Context,
    action: ((String, String, Uri, (Result<Unit>) -> Unit) -> Unit)?
) {
    private var count = 0
    /**
     * This is null when no action is given, and prepareCustomerSelection then skips preparation.
     */
    val prepare = action?.let { prepare ->
        { purpose: String, slot: String, uri: Uri, completed: (Result<Unit>) -> Unit ->
            if (count > 0) {
                // A second request fails at once without calling the action, so count stays at 0
                // or 1.
                completed(Result.failure(IllegalStateException("图片正在准备或上传，请稍候")))
            } else {
                count++
                prepare(purpose, slot, uri) {
                    count--
                    completed(it)
                }
            }
        }
    }

    /**
     * Submission is blocked, with a toast, until the pending preparation calls back.
     */
    fun canSubmit(): Boolean {
        if (count == 0) return true
        Toast.makeText(context, "图片正在准备或上传，请稍候", Toast.LENGTH_SHORT).show()
        return false
    }
}
