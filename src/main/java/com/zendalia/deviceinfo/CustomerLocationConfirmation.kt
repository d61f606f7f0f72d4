/*
 * Asks the user to confirm a customer location update. It checks the task type first, then shows a
 * warning dialog with cancel and confirm buttons. The checked type reaches onConfirm only if the
 * screen is still current when confirm is pressed.
 */
package com.zendalia.deviceinfo

import android.content.Context

import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.MessageType

suspend fun CustomerLocationUpdater.confirmLocation(
    context: Context,
    dialog: ActionMessageDialog,
    customerType: String,
    customerName: String,
    isCurrent: () -> Boolean,
    onConfirm: (String) -> Unit
) {
    // Returning before the suspending check means a second tap while a dialog is up opens nothing
    // new.
    if (!isCurrent() || dialog.isShowing) return
    // Suspends here; onConfirm gets this returned type, not the customerType argument.
    val confirmedType = requireTask(customerType)
    // The screen may have changed or another dialog opened while the task was checked
    if (!isCurrent() || dialog.isShowing) return
    dialog.showMessage(
        ActionMessageDialogConfig(
            type = MessageType.WARNING,
            title = context.getString(R.string.customer_location_confirm_title),
            message = context.getString(R.string.customer_location_confirm_message, customerName),
            buttonSet = DialogButtonSet.CANCEL_CONFIRM,
            confirmLabel = context.getString(R.string.customer_location_confirm_action),
            onConfirm = {
                if (isCurrent()) onConfirm(confirmedType)
            }
        )
    )
}
