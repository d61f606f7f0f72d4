/*
 * Runs a suspending server request and turns its failures into warnings for the user.
 * Identity-upload failures publish the recovered state. Other exceptions show a toast or a confirm
 * dialog, then call the optional callbacks. On every path, including cancellation,
 * requestInProgress is cleared and the permission editor refreshes if asked.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.EmployeeIdentityUploadException
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.MessageType

import java.util.concurrent.CancellationException

private suspend fun JobEmployeeManagementPageCoordinator.runServerRequest(
    request: suspend () -> Unit,
    onFailure: (() -> Unit)? = null,
    onRequestFailure: ((String) -> Unit)? = null,
) {
    try {
        request()
    } catch (error: CancellationException) {
        // Rethrown so that cancelling the coroutine is not reported as a failed request.
        throw error
    } catch (error: EmployeeIdentityUploadException) {
        publishState(error.recoveredState, false)
        showMessage(error.message.orEmpty(), MessageType.WARNING)
    } catch (error: Exception) {
        // The message comes from the first of these: a non-blank ApiException message, an
        // IllegalArgumentException or IllegalStateException message, or the generic sync-failed
        // string.
        val message = (error as? ApiException)?.message?.takeIf { it.isNotBlank() }
            ?: (error as? IllegalArgumentException)?.message
            ?: (error as? IllegalStateException)?.message
            ?: context.getString(R.string.job_management_sync_failed)
        if ((error as? ApiException)?.code == "EMPLOYEE_HAS_UNFINISHED_TASK") {
            // Any earlier dialog is dismissed first, so only one is ever on screen.
            failureDialog?.dismiss()
            failureDialog = ActionMessageDialog(context).apply {
                // Clears the field when the dialog closes, so a dialog that is already gone is not
                // dismissed again later.
                setOnDismissListener { failureDialog = null }
                showMessage(ActionMessageDialogConfig(MessageType.WARNING, message, DialogButtonSet.CONFIRM))
            }
        } else {
            showMessage(message, MessageType.WARNING)
        }
        onFailure?.invoke()
        onRequestFailure?.invoke(message)
    } finally {
        requestInProgress = false
        permissionEditor.refreshIfRequested()
    }
}
