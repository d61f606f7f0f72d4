/*
 * Adds two actions for changing a purchase receipt. One sends a receipt back to the purchaser with
 * a reason. The other reopens a returned, or carrier-paid cash, receipt in the entry sheet for
 * editing. Both work the same way: they check the current state, call the API inside the view's
 * coroutine scope, and on any failure show a refresh-required warning and reload the list. The
 * modification path uses customerPaymentJob as a single-flight guard and re-checks the running
 * task, window attachment, account and store after every suspending call.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StorePurchaseEmptyBoxReleaseWorkItem
import com.zendalia.deviceinfo.data.network.PurchaseReceiptReturnRequest

import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

fun StorePageView.showReceiptReturn(payment: StorePurchaseEmptyBoxReleaseWorkItem) {
    // Returns quietly if the item cannot be returned or the payment interlock is not active.
    if (!payment.canReturn || !paymentInterlock.requireActive()) return
    // Created once per sheet, so every confirm from this sheet sends the same client request id.
    val requestId = UUID.randomUUID().toString()
    val sheet = HalfHeightInputSheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
    )
    sheet.showSheet(
        HalfHeightInputSheetConfig(
            titleRes = R.string.receipt_return_title,
            fieldLabelRes = R.string.receipt_return_reason,
            fieldHintRes = R.string.receipt_return_hint,
            null,
            fieldHelpRes = R.string.receipt_return_help,
            "",
            300,
            1,
            submitLabelRes = R.string.receipt_return_confirm,
            { null },
            "",
            true,
            subtitle = payment.customerName,
            beforeFieldText = buildString {
                // The "confirm not actually paid yet" line is added only when the payment
                // information has already been viewed.
                if (payment.paymentInformationViewed) {
                    appendLine("请确认尚未实际付款，再退回修改。")
                }
                append("申请人 ${payment.applicantName} · 待付 ¥")
                // toPlainString keeps the amount out of exponent notation, so 1E+2 shows as 100.
                append(payment.prepaymentAmount.toPlainString())
                append("\n退回给进货员修改，重新提交后再付款。")
            },
        )
    ) { reason ->
        if (!paymentInterlock.requireActive()) return@showSheet
        scope.launch {
            try {
                customerRepository.api.returnPurchaseReceipt(
                    payment.id,
                    PurchaseReceiptReturnRequest(
                        clientRequestId = requestId,
                        expectedVersion = payment.paymentVersion,
                        reason = reason.trim(),
                        confirmedUnpaid = payment.paymentInformationViewed,
                    ),
                )
                // Reloads pending payments after a successful return.
                refreshPendingPayments()
            } catch (error: CancellationException) {
                // Rethrown so cancelling the scope is not treated as a failed return.
                throw error
            } catch (_: Exception) {
                // Any other failure, such as a version conflict, warns the user and still reloads,
                // so the list matches the server.
                onFlashMessage(R.string.purchase_receipt_refresh_required, MessageType.WARNING)
                refreshPendingPayments()
            }
        }
    }
}

internal fun PurchasePageView.showPurchaseReceiptModification(customer: PurchasePendingPaymentCustomer) {
    // Continues only for receipts returned for modification, or receipt payments with a CARRIER
    // payer and CASH method. It also stops if a job is already running.
    if ((!customer.returnedForModification &&
            !(customer.isReceiptPayment && customer.prepaymentPayer == "CARRIER" && customer.paymentMethodCode == "CASH")) || customerPaymentJob != null
    ) return
    // The job reference blocks repeat taps until the finally block clears it.
    customerPaymentJob = scope.launch {
        try {
            val context = customerRepository.api.receiptModificationContext(customer.taskKey, customer.releaseId)
            val record = context.record
            // The server record must still match the tapped row. A failed require throws, which
            // leads to the warning and refresh below.
            require(
                record.returnedForModification == customer.returnedForModification &&
                    record.paymentVersion == customer.paymentVersion &&
                    record.receiptKey == customer.releaseId &&
                    record.customerId == customer.customerId
            )
            // The task must still be the running one and the view still attached after the
            // suspending call.
            require(context.task.taskKey == homeReads.runningTask()?.taskKey && isAttachedToWindow)
            val customerDetail = loadPurchaseCustomerDetail(customer.customerId)
            require(isAttachedToWindow && homeReads.runningTask()?.taskKey == customer.taskKey)
            val bootstrap = customerRepository.api.bootstrap()
            require(
                bootstrap.user.id == activeAccountId &&
                    bootstrap.activeStore?.id == activeStoreId &&
                    isAttachedToWindow
            )
            // Uses the built-in keyboard when the settings are missing or fail validation.
            val useBuiltInKeyboard = bootstrap.personalCommonSettings?.validated()?.useBuiltInKeyboard ?: true
            emptyBoxCustomerDetail = customerDetail
            val task = context.task
            // A missing or negative available cash amount aborts through the exception path.
            val availableCash = BigDecimal(requireNotNull(context.availableCashAmount)).also {
                require(it.signum() >= 0)
            }
            purchaseReceiptSheet.showEntry(
                customerName = customer.customerName,
                taskKey = customer.taskKey,
                taskVersion = task.version,
                releaseId = record.emptyBoxReleaseId,
                contextSnapshot = PurchaseReceiptFormContext(
                    releasedEmptyBoxes = record.releasedEmptyBoxes,
                    prepaymentAmount = BigDecimal(record.prepaymentAmount),
                    todayPurchasePrice = BigDecimal(record.unitPrice),
                    customerPriceFluctuation = BigDecimal.ZERO,
                    carriedGoodsBoxes = task.preparation.carriedGoodsBoxes - record.receivedBoxes,
                    carriedEmptyBoxes = task.preparation.carriedEmptyBoxes - record.returnedEmptyBoxes,
                    carriedCashAmount = availableCash,
                    netDepositAmount = BigDecimal(record.netDepositAmount),
                ),
                prepaymentMethod = record.paymentMethod,
                null,
                paymentConfiguration = customerDetail.toPrepaymentConfiguration(),
                paymentUpdate = this@showPurchaseReceiptModification::saveCustomerPaymentConfiguration,
                submit = this@showPurchaseReceiptModification::submitPurchaseReceipt,
                onEditPaymentMethods = this@showPurchaseReceiptModification::editReleaseCustomerPayments,
                original = record,
                useBuiltInKeyboard = useBuiltInKeyboard,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            onFlashMessage(R.string.purchase_receipt_refresh_required, MessageType.WARNING)
            refreshPurchaseCustomers()
        } finally {
            // Always cleared, even on failure or cancellation, so the action can run again.
            customerPaymentJob = null
        }
    }
}
