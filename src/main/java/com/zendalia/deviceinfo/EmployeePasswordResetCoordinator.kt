/*
 * Runs a confirm-then-reset flow for an employee: confirm shows a warning dialog, its confirm
 * button passes submit to runProtected, and submit calls the repository in a coroutine on the
 * supplied scope. On success a tip dialog replaces the confirm dialog, and its cancel button
 * copies a fixed string to the clipboard. Failures go to showMessage. The submitting flag and the
 * single tracked dialog are shared across these calls.
 */
package com.zendalia.deviceinfo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import com.zendalia.deviceinfo.data.EmployeePasswordResetRepository
import com.zendalia.deviceinfo.data.passwordResettable
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.ManagedEmployee
import com.zendalia.deviceinfo.ui.MessageType

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EmployeePasswordResetCoordinator(
    private val context: Context,
    private val repository: EmployeePasswordResetRepository,
    private val scope: CoroutineScope,
    private val runProtected: (() -> Unit) -> Unit,
    private val isBusy: () -> Boolean,
    private val showMessage: (String, MessageType) -> Unit,
) {
    /**
     * Holds at most one dialog; show dismisses the old one before storing the next, and dismiss
     * clears it.
     */
    private var dialog: ActionMessageDialog? = null
    /**
     * True from the start of submit until its coroutine ends, whatever the outcome; readable
     * outside, set only here.
     */
    var submitting: Boolean = false
        private set

    fun confirm(employee: ManagedEmployee) {
        // Employees that fail passwordResettable are ignored with no message.
        if (!employee.passwordResettable()) return
        // While a reset is running or isBusy reports work, only a warning is shown and no dialog
        // opens.
        if (submitting || isBusy()) {
            showMessage(context.getString(R.string.job_management_syncing), MessageType.WARNING)
            return
        }
        // Whether submit runs after confirm is decided by runProtected, which receives it as a
        // lambda.
        show(
            ActionMessageDialogConfig(
                type = MessageType.WARNING,
                message = context.getString(
                    R.string.employee_password_reset_confirm_message,
                    employee.name,
                    employee.phone,
                    "66668888",
                ),
                buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                title = context.getString(R.string.employee_password_reset_confirm_title),
                onConfirm = { runProtected { submit(employee) } },
                confirmLabel = context.getString(R.string.employee_password_reset_confirm),
            ),
        )
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    private fun submit(employee: ManagedEmployee) {
        // Repeated confirms before the coroutine ends return here, so only one reset is in flight.
        if (submitting) return
        submitting = true
        scope.launch {
            try {
                repository.reset(employee)
                // The cancel button is relabelled as copy and bound to copyPassword.
                show(
                    ActionMessageDialogConfig(
                        type = MessageType.TIP,
                        message = context.getString(
                            R.string.employee_password_reset_success_message,
                            employee.name,
                            "66668888",
                        ),
                        buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                        title = context.getString(R.string.employee_password_reset_success_title),
                        onCancel = ::copyPassword,
                        cancelLabel = context.getString(R.string.employee_password_reset_copy),
                        confirmLabel = context.getString(R.string.employee_password_reset_done),
                    ),
                )
            } catch (error: CancellationException) {
                // Rethrown so scope cancellation is not reported as a reset failure.
                throw error
            } catch (error: Exception) {
                // A null or blank message, such as "", falls back to the generic failure string.
                showMessage(
                    error.message?.takeIf { it.isNotBlank() }
                        ?: context.getString(R.string.employee_password_reset_failed),
                    MessageType.WARNING,
                )
            } finally {
                // Runs on success, failure and cancellation alike.
                submitting = false
            }
        }
    }

    private fun copyPassword() {
        // If the clipboard service is unavailable, it returns with no copy and no message.
        val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
        val label = context.getString(R.string.employee_profile_password)
        clipboard.setPrimaryClip(
            ClipData.newPlainText(label, "66668888"),
        )
        showMessage(context.getString(R.string.employee_password_reset_copied), MessageType.TIP)
    }

    private fun show(config: ActionMessageDialogConfig) {
        // Dismissed first so only one dialog stays visible and tracked.
        dialog?.dismiss()
        dialog = ActionMessageDialog(context).also { it.showMessage(config) }
    }
}
