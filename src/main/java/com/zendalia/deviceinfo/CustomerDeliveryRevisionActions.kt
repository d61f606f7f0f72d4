/*
 * Lets the user revise a delivery that was already completed. A card tap checks the local gates,
 * loads the original record from the repository and opens the completion sheet filled in from it.
 * The sheet's submit callback then sends the draft back together with the task version it was
 * loaded with. Loading and saving share the coordinator's operationRunning flag, so only one of
 * them runs at a time. Every refusal or failure ends in the same warning dialog.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.PersonalCommonSettings
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.CustomerDeliveryCompletionContext
import com.zendalia.deviceinfo.ui.CustomerDeliveryCompletionDraft
import com.zendalia.deviceinfo.ui.DeliveryCollectionCard
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.MessageType
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * When another operation is running or mutation is not allowed, this returns without showing any
 * dialog. A card marked as not revisable shows its own reason without calling the repository.
 */
internal fun CustomerDeliveryWorklistCoordinator.showDeliveryRevision(card: DeliveryCollectionCard) {
    if (operationRunning || !requireDeliveryMutationAllowed()) return
    if (!card.canRevise) {
        showRevisionReason(card.revisionDisabledReason)
        return
    }
    operationRunning = true
    scope.launch {
        try {
            val payload = repository.revisionContext(card.taskKey)
            // A payload for another account or store, or one without the original record, throws
            // here and is reported through the generic catch below.
            require(payload.userId == activeAccountId && payload.storeId == activeStoreId && payload.original != null)
            if (payload.canRevise) {
                // Carried goods boxes are capped at 9,999,999, and the balance and customer empty
                // boxes are clamped at zero, so a balance of -12.5 becomes 0.
                val context = CustomerDeliveryCompletionContext(
                    payload.carriedGoodsBoxes.coerceAtMost(9_999_999),
                    payload.carriedEmptyBoxes,
                    BigDecimal(payload.deliveryPrice),
                    BigDecimal.ZERO,
                    BigDecimal(payload.customerAmountBalance).max(BigDecimal.ZERO),
                    payload.customerEmptyBoxes.coerceAtLeast(0L)
                )
                // The taskVersion captured at load time is passed on with the submitted draft.
                completionSheet.showSheet(
                    customerName = payload.customerName,
                    initialDeliveredBoxes = payload.estimatedBoxes,
                    deliveryContext = context,
                    personalSettings = payload.personalCommonSettings ?: PersonalCommonSettings(),
                    commonRemarks = payload.commonRemarks,
                    revision = payload.original,
                    adjustments = payload.adjustments
                ) { submitDeliveryRevision(card.taskKey, payload.taskVersion, it) }
            } else showRevisionReason(payload.disabledReason)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it propagates and is not shown as an error.
            throw e
        } catch (e: Exception) {
            showRevisionReason(e.message ?: "读取原送货信息失败，请重试")
        } finally {
            // The flag is cleared once the sheet is open, so the submit callback is not blocked by
            // this load.
            operationRunning = false
        }
    }
}

private fun CustomerDeliveryWorklistCoordinator.submitDeliveryRevision(key: String, version: Long, draft: CustomerDeliveryCompletionDraft) {
    // The sheet is still told the submission failed, so it can leave its submitting state even
    // though nothing was sent.
    if (operationRunning || !requireDeliveryMutationAllowed()) {
        completionSheet.finishSubmission(false)
        return
    }
    operationRunning = true
    scope.launch {
        var saved = false
        var released = false
        try {
            repository.reviseAllocated(key, version, draft)
            saved = true
            completionSheet.finishSubmission(true)
            onCustomerTaskSnapshotInvalidated()
            showMessage(R.string.delivery_revision_success, MessageType.TIP)
            // The flag is cleared before the home refresh, so a new action is not held back while
            // data reloads.
            operationRunning = false
            released = true
            homeReads.refresh()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (!saved) {
                completionSheet.finishSubmission(false)
                showRevisionReason(e.message ?: "修改未完成，请重试")
            }
        } finally {
            if (!released) operationRunning = false
        }
    }
}

private fun CustomerDeliveryWorklistCoordinator.showRevisionReason(message: String) {
    // A blank message falls back to a generic text.
    confirmationDialog.showMessage(ActionMessageDialogConfig(MessageType.WARNING, message.ifBlank { "当前记录暂不能修改，请刷新后重试" }, DialogButtonSet.CONFIRM, "重新修改"))
}
