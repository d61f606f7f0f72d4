/*
 * Prepares a picked identity image through the coordinator's repository, then reports the Uri, or
 * null on failure, through completed.
 */
package com.zendalia.deviceinfo

import android.net.Uri
import android.widget.Toast

import java.util.concurrent.CancellationException

internal suspend fun selectEmployeeCreateIdentity(
    coordinator: JobEmployeeManagementPageCoordinator,
    uri: Uri,
    completed: (Uri?) -> Unit
) {
    try {
        coordinator.repository.prepareIdentitySelection(uri.toString())
        // The create page may have been closed while the image was being prepared.
        if (coordinator.activeCreatePage != null) {
            completed(uri)
        } else {
            // The page is gone, so the prepared selections are dropped, and completed is never
            // called on this path.
            coordinator.repository.clearIdentitySelections()
        }
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as a failure.
        throw error
    } catch (error: Exception) {
        Toast.makeText(
            coordinator.context,
            error.message ?: "身份证图片处理失败",
            Toast.LENGTH_LONG
        ).show()
        completed(null)
    }
}
