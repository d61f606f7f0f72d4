/*
 * Saves a return-refund or breakage adjustment for a pending-payment customer, passing the
 * customer's result version as the expected version. On success it closes the submission,
 * refreshes home data and shows a tip. On failure it logs, closes the submission as failed and
 * turns the API error code into a warning. operationRunning is cleared in every case, including
 * cancellation.
 */
package com.zendalia.deviceinfo

import android.util.Log

import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.ui.CustomerDeliveryAdjustmentDraft
import com.zendalia.deviceinfo.ui.CustomerDeliveryAdjustmentType
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.PendingPaymentCustomer

import java.util.concurrent.CancellationException

internal suspend fun CustomerDeliveryWorklistCoordinator.submitAdjustment(
    draft: CustomerDeliveryAdjustmentDraft,
    customer: PendingPaymentCustomer
) {
    try {
        when (draft.type) {
            // requireNotNull throws when the draft has no return weight; the outer catch treats
            // that like any non-API error and shows the generic failure message.
            CustomerDeliveryAdjustmentType.RETURN_REFUND -> repository.addReturnRefund(
                taskKey = customer.taskKey,
                expectedResultVersion = customer.resultVersion,
                returnWeightKg = requireNotNull(draft.returnWeightKg),
                returnedEmptyBoxes = draft.returnedEmptyBoxes,
                deductionAmount = draft.deductionAmount
            )

            CustomerDeliveryAdjustmentType.BREAKAGE -> repository.addBreakage(
                taskKey = customer.taskKey,
                expectedResultVersion = customer.resultVersion,
                deductionAmount = draft.deductionAmount,
                reason = draft.reason
            )
        }

        // The sheet is released before the refresh, so a slow or failing refresh cannot leave it
        // waiting.
        adjustmentSheet.finishSubmission(true)
        // The adjustment is already saved; a failed refresh only gets logged.
        try {
            homeReads.refresh()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w(
                "DeliveryWorklist",
                "Delivery adjustment saved but reconciliation failed",
                error
            )
        }
        showMessage(
            R.string.delivery_adjustment_success,
            MessageType.TIP
        )
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Log.e("DeliveryWorklist", "Unable to save customer delivery adjustment", error)
        adjustmentSheet.finishSubmission(false)
        // A non-API exception has a null code and falls to delivery_adjustment_failed. For
        // example, an ApiException with code DELIVERY_PAYMENT_ALREADY_SETTLED maps to
        // delivery_adjustment_stale.
        val messageId = when ((error as? ApiException)?.code) {
            "DELIVERY_PAYMENT_DEDUCTION_EXCEEDS_RECEIVABLE" -> {
                R.string.delivery_adjustment_deduction_exceeds_receivable
            }

            "CUSTOMER_DELIVERY_TASK_VERSION_CONFLICT",
            "DELIVERY_PAYMENT_ALREADY_SETTLED" -> R.string.delivery_adjustment_stale

            else -> R.string.delivery_adjustment_failed
        }
        showMessage(messageId, MessageType.WARNING)
    } finally {
        operationRunning = false
    }
}
