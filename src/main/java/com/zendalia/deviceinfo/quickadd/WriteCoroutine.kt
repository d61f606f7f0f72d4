/*
 * Runs a dialog write and settles the dialog afterwards. Success clears the retry, selection and
 * fields, dismisses and reports the save. Failure keeps or drops the retry and sets feedback.
 * Either way busy is cleared and the dialog redraws if still shown.
 */
package com.zendalia.deviceinfo.quickadd

import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.CustomerQuickTaskResolvedFailure
import java.util.concurrent.CancellationException

internal class WriteCoroutine(
    private val operation: suspend () -> Unit,
    private val dialog: BusinessQuickPickerDialog
) {
    suspend operator fun invoke() {
        try {
            operation()
            // The retry is cleared only after operation returns, so a throw leaves it for the
            // catch block to judge.
            dialog.retry = null
            dialog.selected = null
            dialog.showingMore = false
            dialog.contact.text.clear()
            dialog.phone.text.clear()
            dialog.dismiss()
            dialog.onSaved()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Definite failures drop the pending retry; uncertain ones keep it.
            if (error is CustomerQuickTaskResolvedFailure ||
                error is ApiException && error.statusCode < 500 &&
                error.code !in setOf("CLIENT_REQUEST_PROCESSING", "CLIENT_REQUEST_UNKNOWN")
            ) {
                dialog.retry = null
            }
            // A pending retry takes the first message whatever the error code.
            dialog.feedback.text = when {
                dialog.retry != null -> "\u7ed3\u679c\u5f85\u6838\u5b9e\uff0c\u8bf7\u70b9\u91cd\u8bd5"
                error is ApiException && error.code == "CUSTOMER_NAME_EXISTS" ->
                    "\u5ba2\u6237\u5df2\u7ecf\u5b58\u5728\uff0c\u8bf7\u4ece\u5339\u914d\u540d\u5355\u9009\u62e9"
                else -> error.message ?: "\u64cd\u4f5c\u672a\u5b8c\u6210"
            }
            // Search runs only when no retry is pending.
            if (dialog.retry == null) {
                dialog.search()
            }
        } finally {
            dialog.busy = false
            if (dialog.isShowing) {
                dialog.render()
            }
        }
    }
}
