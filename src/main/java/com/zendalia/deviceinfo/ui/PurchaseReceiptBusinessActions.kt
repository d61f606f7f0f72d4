/*
 * Opens and submits the purchase receipt sheet for a pending customer on the purchase page. Both
 * functions share `customerPaymentJob` as a single-flight guard: while one job is running, further
 * calls return without doing anything, and the job clears itself in `finally`.
 * `showPurchaseReceipt` checks the customer, loads detail and price, confirms the session, and
 * opens the sheet. The sheet's `onSubmit` is wired back to `submitPurchaseReceipt`, which creates
 * the receipt and refreshes the list.
 */
package com.zendalia.deviceinfo.ui

import android.util.Log

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.ApiException

import java.math.BigDecimal
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

internal fun PurchasePageView.showPurchaseReceipt(customer: PurchasePendingCustomer) {
    // A customer with no prepayment has a null status, which is not in the set, so it goes on to
    // the next check.
    if (customer.prepayment?.status in setOf(
            PurchaseReceiptPrepaymentStatus.CASH_PENDING,
            PurchaseReceiptPrepaymentStatus.PROCESSING
        )
    ) {
        actionDialog.showMessage(
            ActionMessageDialogConfig(
                type = MessageType.WARNING,
                message = context.getString(R.string.purchase_receipt_prepayment_processing_blocked),
                buttonSet = DialogButtonSet.CONFIRM
            )
        )
        return
    }
    val task = homeReads.runningTask()
    // The customer must belong to the currently running task. A blank release id or a different
    // task key means the list is stale, so it is reloaded instead of opening the sheet.
    if (task == null || customer.releaseId.isBlank() || customer.taskKey != task.taskKey) {
        onFlashMessage(R.string.purchase_receipt_refresh_required, MessageType.WARNING)
        refreshPurchaseCustomers()
        return
    }
    if (customerPaymentJob != null) return
    // This check comes after the stale-data checks, so a stale customer still triggers a refresh
    // even while a job is running.
    customerPaymentJob = scope.launch {
        try {
            val detail = loadPurchaseCustomerDetail(customer.customerId)
            val price = loadPurchasePrice()
            // `carriedCashAmount` is parsed from a string, and a non-numeric value gives null. The
            // price must be positive, and the price plus the fluctuation must not be negative. For
            // example, price 10 with fluctuation -12 gives -2, which is rejected.
            val carriedAmount = task.carriedCashAmount.toBigDecimalOrNull()
            if (
                price == null ||
                price <= BigDecimal.ZERO ||
                carriedAmount == null ||
                price + detail.priceFluctuation < BigDecimal.ZERO
            ) {
                onFlashMessage(R.string.purchase_empty_box_release_price_invalid, MessageType.WARNING)
                return@launch
            }
            val bootstrap = customerRepository.api.bootstrap()
            // The session and store must still be the ones this page was opened for.
            require(bootstrap.user.id == activeAccountId)
            // A failed `require` throws `IllegalArgumentException`. It is caught below and shown
            // as a load failure.
            require(bootstrap.activeStore?.id == activeStoreId)
            require(isAttachedToWindow)
            // The built-in keyboard is used when the settings are missing or when `validated()`
            // yields null.
            val useBuiltInKeyboard = bootstrap.personalCommonSettings?.validated()?.useBuiltInKeyboard ?: true
            // The detail is stored before the sheet opens. The prepayment applied in the form is
            // the prepayment amount only when its status is `SUCCEEDED`, otherwise zero.
            emptyBoxCustomerDetail = detail
            purchaseReceiptSheet.showEntry(
                customerName = customer.customerName,
                taskKey = customer.taskKey,
                taskVersion = customer.taskVersion,
                releaseId = customer.releaseId,
                contextSnapshot = PurchaseReceiptFormContext(
                    releasedEmptyBoxes = requireNotNull(customer.releasedEmptyBoxes),
                    prepaymentAmount = customer.prepayment
                        ?.takeIf { it.status == PurchaseReceiptPrepaymentStatus.SUCCEEDED }
                        ?.amount
                        ?: BigDecimal.ZERO,
                    todayPurchasePrice = price,
                    customerPriceFluctuation = detail.priceFluctuation,
                    carriedGoodsBoxes = task.carriedGoodsBoxes,
                    carriedEmptyBoxes = task.carriedEmptyBoxes,
                    carriedCashAmount = carriedAmount
                ),
                prepaymentMethod = customer.prepayment?.methodCode,
                prepayment = customer.prepayment,
                paymentConfiguration = detail.toPrepaymentConfiguration(),
                paymentUpdate = this@showPurchaseReceipt::saveCustomerPaymentConfiguration,
                submit = this@showPurchaseReceipt::submitPurchaseReceipt,
                onEditPaymentMethods = this@showPurchaseReceipt::editReleaseCustomerPayments,
                useBuiltInKeyboard = useBuiltInKeyboard,
                locationContext = operationLocationContext(detail, task.taskKey)
            )
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels. `finally` still clears the
            // job.
            throw exception
        } catch (exception: Exception) {
            Log.e("PurchasePage", "Unable to open purchase receipt", exception)
            onFlashMessage(R.string.customer_load_failed, MessageType.ERROR)
        } finally {
            customerPaymentJob = null
        }
    }
}

internal fun PurchasePageView.submitPurchaseReceipt(draft: PurchaseReceiptDraft) {
    if (customerPaymentJob != null) return
    customerPaymentJob = scope.launch {
        try {
            val receipt = customerRepository.createPurchaseReceipt(draft.input)
            // The sheet is told the submission succeeded before the list refresh runs.
            purchaseReceiptSheet.finishSubmission(success = true)
            // Only a carrier-paid, positive, pending cash payment makes the pending-payments area
            // visible.
            if (
                draft.input.paymentPayer == "CARRIER" &&
                receipt.paymentAmount > BigDecimal.ZERO &&
                receipt.paymentMethod == "CASH" &&
                receipt.paymentStatus == "PENDING"
            ) {
                purchaseListSection.revealPendingPayments()
            }
            onCustomerTaskSnapshotInvalidated()
            refreshPurchaseCustomers()
            onFlashMessage(R.string.purchase_receipt_completed, MessageType.TIP)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: ApiException) {
            Log.e("PurchasePage", "Unable to submit purchase receipt: ${exception.code}", exception)
            purchaseReceiptSheet.finishSubmission(
                success = false,
                unknown = exception.statusCode >= 500
            )
            if (exception.code == "CUSTOMER_VERSION_CONFLICT") {
                purchaseReceiptSheet.rejectPaymentProfile()
            }
            // A version conflict can both reject the payment profile and refresh the list, because
            // the checks are independent.
            if (exception.code in PURCHASE_PAGE_RECEIPT_CONFLICT_CODES) {
                refreshPurchaseCustomers()
            }
            // The generic failure message appears only when `handleTerminalApiFailure` returns
            // false.
            if (!handleTerminalApiFailure(exception)) {
                onFlashMessage(R.string.purchase_receipt_submit_failed, MessageType.ERROR)
            }
        } catch (exception: Exception) {
            Log.e("PurchasePage", "Unable to submit purchase receipt", exception)
            // Failures that are not API errors, such as network errors, are always reported as the
            // remote being unavailable.
            purchaseReceiptSheet.finishSubmission(success = false, unknown = true)
            onFlashMessage(R.string.purchase_receipt_submit_failed, MessageType.ERROR)
        } finally {
            customerPaymentJob = null
        }
    }
}
