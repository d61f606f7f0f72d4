/*
 * Cancels a pending purchase customer from the purchase page, either after a plain confirm dialog
 * or through a returns sheet that records returned empty boxes and refunds. confirmCancelCustomer
 * screens the customer. For customers with a release id, it rechecks the account, store, window
 * attachment and running task before opening the sheet. cancelCustomerTask sends the cancellation
 * and then refreshes the page. customerPaymentJob guards opening the sheet and
 * customerTaskOperationJob guards the request, and each is cleared in finally so only one of each
 * runs at a time. The running task's key and version, captured before the sheet opens, travel
 * through the sheet callback so a stale draft can be rejected.
 */
package com.zendalia.deviceinfo.ui

import android.util.Log
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StorePurchaseCancellationSource
import com.zendalia.deviceinfo.data.network.ApiException
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal fun PurchasePageView.confirmCancelCustomer(customer: PurchasePendingCustomer) {
    // The pending-prepayment check comes first, so its warning takes precedence over every other
    // failure message.
    if (customer.hasUnresolvedPrepayment) {
        onFlashMessage(R.string.purchase_cancel_prepayment_pending, MessageType.WARNING)
        return
    }
    if (customer.taskKey.isBlank()) { onFlashMessage(R.string.purchase_customer_cancel_failed, MessageType.ERROR); return }
    if (!customer.canCancel) {
        onFlashMessage(R.string.purchase_customer_cancel_not_allowed, MessageType.WARNING)
        return
    }
    // Customers without a release id skip the returns sheet, and the confirm dialog calls
    // cancelCustomerTask with no draft, expected key or version.
    if (customer.releaseId.isBlank()) {
        actionDialog.showMessage(ActionMessageDialogConfig(MessageType.WARNING, context.getString(R.string.purchase_customer_cancel_confirm, customer.customerName), DialogButtonSet.CANCEL_CONFIRM, onConfirm = { cancelCustomerTask(customer) }))
        return
    }
    // A release-backed cancellation needs a running task; when there is none, the list is
    // refreshed and the action fails.
    val runtime = homeReads.runningTask() ?: run {
        refreshPurchaseCustomers()
        onFlashMessage(R.string.purchase_customer_cancel_failed, MessageType.ERROR)
        return
    }
    val availableEmpty = customer.releasedEmptyBoxes
    // Only a SUCCEEDED prepayment counts as paid, and any other status or no prepayment gives
    // zero; for example, a prepayment of 50 in another status yields 0.
    val paidAmount = customer.prepayment?.takeIf { it.status == PurchaseReceiptPrepaymentStatus.SUCCEEDED }?.amount ?: BigDecimal.ZERO
    // A null or negative box count, or a negative paid amount, cannot seed a draft, so the page
    // refreshes instead of opening the sheet.
    if (availableEmpty == null || availableEmpty < 0 || paidAmount < BigDecimal.ZERO) {
        refreshPurchaseCustomers()
        onFlashMessage(R.string.purchase_customer_cancel_failed, MessageType.ERROR)
        return
    }
    // A second tap is ignored while the sheet-opening job is still running.
    if (customerPaymentJob != null) return
    customerPaymentJob = scope.launch {
        try {
            val bootstrap = customerRepository.api.bootstrap()
            // Each require throws IllegalArgumentException if the user, store, attachment or
            // running task changed during the bootstrap call; the catch below turns this into a
            // warning.
            require(bootstrap.user.id == activeAccountId)
            require(bootstrap.activeStore?.id == activeStoreId)
            require(isAttachedToWindow)
            val settings = bootstrap.personalCommonSettings?.validated()
            val currentRuntime = homeReads.runningTask()
            require(currentRuntime?.taskKey == runtime.taskKey)
            require(homeReads.runningTask()?.version == runtime.version)
            // The built-in keyboard defaults to on when there are no settings, and the callback
            // carries the captured task key and version for comparison at submit time.
            cancellationSheet.showSheet(customer.customerName, PurchaseCancellationDraft(availableEmpty, paidAmount), useBuiltInKeyboard = settings?.useBuiltInKeyboard ?: true) { draft, completion -> cancelCustomerTask(customer, draft, runtime.taskKey, runtime.version, completion) }
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a failure.
            throw error
        } catch (error: Exception) {
            Log.e("PurchasePage", "Unable to open purchase cancellation", error)
            onFlashMessage(R.string.purchase_customer_cancel_failed, MessageType.WARNING)
        } finally {
            // Cleared on every exit so the sheet can be opened again.
            customerPaymentJob = null
        }
    }
}

internal fun PurchasePageView.cancelCustomerTask(customer: PurchasePendingCustomer, returns: PurchaseCancellationDraft? = null, expectedRuntimeKey: String? = null, expectedRuntimeVersion: Long? = null, completion: (Boolean) -> Unit = {}) {
    if (customer.hasUnresolvedPrepayment) {
        onFlashMessage(R.string.purchase_cancel_prepayment_pending, MessageType.WARNING)
        completion(false)
        return
    }
    // Any in-flight operation or location job blocks a new cancellation, and the caller gets
    // false.
    if (customerTaskOperationJob != null || customerLocationJob != null) { completion(false); return }
    val runtime = homeReads.runningTask()
    if (returns != null) {
        // A draft is accepted only if the page is shown, the draft is ready, and the running task
        // still has the captured key and version; for example, a draft captured at version 7 fails
        // when the task is now at 8, and the sheet is dismissed.
        val validDraft = isShown && returns.ready && runtime != null && runtime.taskKey == expectedRuntimeKey && expectedRuntimeVersion != null && runtime.version == expectedRuntimeVersion
        if (!validDraft) {
            refreshPurchaseCustomers()
            onFlashMessage(R.string.purchase_customer_cancel_failed, MessageType.WARNING)
            cancellationSheet.dismiss()
            completion(false)
            return
        }
    }
    if (runtime == null && customer.releaseId.isNotBlank()) { refreshPurchaseCustomers(); onFlashMessage(R.string.purchase_customer_cancel_failed, MessageType.ERROR); return }
    customerTaskOperationJob = scope.launch {
        var completed = false
        try {
            // With no running task, the ordinary task is cancelled by its own key and version, and
            // the response must echo the same task, customer and CANCELLED status, or require
            // throws.
            if (runtime == null) {
                val snapshot = customerRepository.cancelPurchaseTask(customer.taskKey, customer.taskVersion)
                require(snapshot.taskKey == customer.taskKey && snapshot.customerId == customer.customerId && snapshot.status == "CANCELLED") { "服务端未确认当前客户任务取消" }
            } else {
                // With a release id, the item is identified by release id and PENDING_RECEIPT, and
                // the customer task key and version are sent as null; without one, the reverse
                // applies.
                val hasReceiptRelease = customer.releaseId.isNotBlank()
                val cancellationSource = if (hasReceiptRelease) StorePurchaseCancellationSource.PENDING_RECEIPT else StorePurchaseCancellationSource.PENDING_PURCHASE
                val ordinaryTaskKey = if (hasReceiptRelease) null else customer.taskKey
                val ordinaryTaskVersion = if (hasReceiptRelease) null else customer.taskVersion
                val releaseId = customer.releaseId.takeIf { it.isNotBlank() }
                // Without a draft, the return fields are null, the remark is empty and a random
                // requestId is generated; the amount is sent in plain notation, for example 1E+2
                // becomes "100".
                val response = customerRepository.cancelPurchaseWorkItem(
                    runtimeTaskKey = runtime.taskKey,
                    runtimeTaskVersion = runtime.version,
                    source = cancellationSource,
                    customerPurchaseTaskKey = ordinaryTaskKey,
                    customerTaskVersion = ordinaryTaskVersion,
                    emptyBoxReleaseId = releaseId,
                    returnedEmptyBoxes = returns?.returnedBoxes,
                    refundedPrepaymentAmount = returns?.refundedAmount?.toPlainString(),
                    emptyBoxHandling = returns?.boxHandling,
                    amountHandling = returns?.amountHandling,
                    remark = returns?.remark.orEmpty(),
                    clientRequestId = returns?.requestId ?: UUID.randomUUID().toString(),
                )
                // The local copies of the running task's version are updated from the response so
                // that the next request expects the server's new version.
                currentTasks = currentTasks.map { task ->
                    if (task.taskKey == runtime.taskKey) task.copy(version = response.taskVersion) else task
                }
                homeReads.acceptTaskVersion(runtime.taskKey, response.taskVersion)
            }
            onCustomerTaskSnapshotInvalidated()
            refreshPurchaseCustomers()
            onFlashMessage(R.string.purchase_customer_cancelled, MessageType.TIP)
            // This is set only after every post-success step, so a throw in any of them reports
            // false.
            completed = true
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiException) {
            Log.e("PurchasePage", "Unable to cancel purchase customer task: ${error.code}", error)
            // A true result means handleTerminalApiFailure already dealt with the error, so no
            // further message is shown.
            if (!handleTerminalApiFailure(error)) {
                if (error.code == "PURCHASE_PREPAYMENT_PROCESSING") {
                    refreshPurchaseCustomers()
                    onFlashMessage(R.string.purchase_cancel_prepayment_pending, MessageType.WARNING)
                } else {
                    // These codes also reload the list and drop the snapshot before the generic
                    // error is shown.
                    if (error.code in PURCHASE_PAGE_TASK_REFRESH_ERROR_CODES) {
                        refreshPurchaseCustomers()
                        onCustomerTaskSnapshotInvalidated()
                    }
                    onFlashMessage(R.string.purchase_customer_cancel_failed, MessageType.ERROR)
                }
            }
        } catch (error: Exception) {
            Log.e("PurchasePage", "Unable to cancel purchase customer task", error)
            onFlashMessage(R.string.purchase_customer_cancel_failed, MessageType.ERROR)
        } finally {
            // Cleared before completion runs, so the callback sees no operation in flight.
            customerTaskOperationJob = null
            // The caller is told the outcome even when the job is cancelled.
            completion(completed)
        }
    }
}
