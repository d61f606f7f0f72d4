/*
 * Makes one of a purchase customer's existing payment methods the preferred one, from the open
 * detail page. Guards run before and again inside runCustomerProfileOperation. Then
 * operationRunning and disabled payment controls block repeat taps while a coroutine saves the
 * method. That coroutine refreshes the profile and, if the page is still open, the detail view,
 * and then reports the result. The finally block always clears the flag and re-enables the
 * controls.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.StoreCustomerPaymentMethodDraft
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.PendingDeliveryCustomerDetailPageView
import com.zendalia.deviceinfo.ui.PurchaseCustomerPaymentMethod

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

internal fun CustomerDeliveryWorklistCoordinator.saveCustomerDefaultPayment(
    content: PendingDeliveryCustomerDetailPageView,
    method: PurchaseCustomerPaymentMethod,
) {
    // This is a cheap early exit. It is repeated inside the operation because page state may
    // change before the operation body runs.
    if (operationRunning || !detailPageOpen || !content.isShown) return
    runCustomerProfileOperation {
        if (operationRunning || !detailPageOpen || !content.isShown) return@runCustomerProfileOperation
        val detail = content.currentCustomerSnapshot()
        // Only purchase customers qualify, and picking the method that is already preferred does
        // nothing.
        if (detail.summary.customerType != "PURCHASE" ||
            detail.preferredPaymentMethod == method.name
        ) return@runCustomerProfileOperation
        // The method must already exist on the customer. Its stored fields are resent unchanged,
        // and only the preferred flag changes.
        val selectedMethod = detail.paymentMethods.firstOrNull { it.method == method.name }
            ?: return@runCustomerProfileOperation
        operationRunning = true
        content.setPaymentInteractionEnabled(false)
        scope.launch {
            try {
                val saved = customerRepository.savePurchasePaymentMethod(
                    original = detail,
                    paymentMethod = StoreCustomerPaymentMethodDraft(
                        method = selectedMethod.method,
                        payeeName = selectedMethod.payeeName,
                        paymentInformation = selectedMethod.paymentInformation,
                        originalQrFileKey = selectedMethod.qrFileKey,
                        qrUri = selectedMethod.qrPublicUrl,
                    ),
                    setAsPreferred = true,
                )
                onCustomerProfileUpdated(saved.summary)
                // The page may close while the save is in flight, so the view is redrawn only if
                // it is still shown.
                if (detailPageOpen && content.isShown) {
                    showCustomerDetailView(saved, content.isHistoryVisible)
                }
                showMessage(
                    if (saved.changePendingReview) {
                        R.string.customer_change_pending_review
                    } else {
                        R.string.purchase_prepayment_method_saved
                    },
                    MessageType.TIP,
                )
            } catch (error: CancellationException) {
                // Rethrown so a cancelled coroutine is not reported as a failed save by the
                // general Exception catch below.
                throw error
            } catch (error: ApiException) {
                // When handleTerminalApiFailure returns true, the generic failure message is
                // skipped.
                if (!handleTerminalApiFailure(error)) {
                    showMessage(
                        R.string.purchase_prepayment_method_save_failed,
                        MessageType.ERROR,
                    )
                }
            } catch (_: Exception) {
                showMessage(
                    R.string.purchase_prepayment_method_save_failed,
                    MessageType.ERROR,
                )
            } finally {
                operationRunning = false
                content.setPaymentInteractionEnabled(true)
            }
        }
    }
}
