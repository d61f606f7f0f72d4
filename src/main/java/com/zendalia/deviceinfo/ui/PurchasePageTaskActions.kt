/*
 * Opens the temporary balance dialog only while the page is running, builds a submit request from
 * the dialog's entry, and on the reply either adds the completed balance to the purchase list or
 * reloads customers.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StoreTaskTemporaryBalanceInput
import java.math.BigDecimal

internal fun PurchasePageView.openTemporaryBalance() = runWhenStarted {
    val task = homeReads.runningTask()
    val carriedCashAmount = task?.carriedCashAmount?.toBigDecimalOrNull()
    // Rejects a missing task or a carried cash amount that is unparsable or negative; zero passes,
    // so "0.00" still opens the dialog.
    if (task == null || carriedCashAmount == null || carriedCashAmount < BigDecimal.ZERO) {
        onFlashMessage(R.string.temporary_balance_task_changed, MessageType.WARNING)
        return@runWhenStarted
    }
    temporaryBalanceDialog.showEntry(
        availableCash = carriedCashAmount,
    ) { entry ->
        val request = StoreTaskTemporaryBalanceInput(
            clientRequestId = entry.clientRequestId,
            type = if (entry.type == TemporaryBalanceType.EXPENSE) "EXPENSE" else "INCOME",
            purpose = entry.purpose,
            amount = entry.amount.toPlainString(),
            remark = entry.remark,
        )
        // A null result counts as failure: the dialog is told so, and customers are refreshed
        // instead of a row being added.
        onSubmitTemporaryBalance(request) { result ->
            temporaryBalanceDialog.finishSubmission(success = result != null)
            if (result != null) {
                purchaseListSection.addCompletedTemporaryBalance(result.toCompletedPurchaseBalance())
                updateScrollEffects()
            } else {
                refreshPurchaseCustomers()
            }
        }
    }
}
private fun PurchasePageView.runWhenStarted(action: () -> Unit) { if (!isRunning) onFlashMessage(R.string.warning_delivery_not_started, MessageType.WARNING) else action() }
