/*
 * Extension functions on StorePageView run the pending-payment workflow. They load the list, show
 * it in pendingPaymentSheet, and carry out per-entry actions (amount change, ledger recording,
 * prepayment cancellation, method change, payment information) through customerRepository. Every
 * mutating action is gated by canManagePayments, paymentInterlock.requireActive() and
 * isRunning/stateChangesAllowed. Each action also has its own Job field that blocks re-entry, and
 * its finally block clears that field. On success the local pendingPayments list is patched at
 * once so the sheet and dashboard count change, and then refreshPendingPaymentSheet re-fetches the
 * server list. Entries are always matched by the pair (id, paymentReason), never by id alone.
 */
package com.zendalia.deviceinfo.ui

import android.util.Log
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StorePurchaseEmptyBoxReleaseWorkItem
import com.zendalia.deviceinfo.data.network.ApiException
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Tag used by every Log.e call in these functions.
 */
const val STORE_PAGE_LOG_TAG = "StorePageView"
const val STORE_PAGE_MAIN_MENU_OBSTRUCTION_HEIGHT_DP = 84
const val STORE_PAGE_REFRESH_FEEDBACK_DURATION_MS = 650L
/**
 * 24-hour hours, minutes and seconds pattern in java.text/java.time formatter syntax.
 */
const val STORE_PAGE_REFRESH_TIME_PATTERN = "HH:mm:ss"
const val STORE_PAGE_STICKY_QUICK_ACTIONS_ELEVATION_DP = 8

/**
 * The sheet is shown only after a fresh load succeeds. The interlock is released when the load
 * fails, when the load is coalesced into an already running refresh (which reports false
 * immediately), or when the interlock stopped being active while loading.
 */
internal fun StorePageView.openPendingPayments() {
    if (!canManagePayments || pendingPaymentSheet.isShowing) return
    scope.launch {
        // A false result means the interlock is held elsewhere, so nothing is loaded or shown.
        if (!paymentInterlock.acquire()) return@launch
        refreshPendingPayments(showProgress = true) { refreshed ->
            if (!refreshed || !paymentInterlock.requireActive()) {
                paymentInterlock.release()
                return@refreshPendingPayments
            }
            // pendingPayments was just replaced by refreshPendingPayments, so the sheet opens with
            // the list that was loaded.
            pendingPaymentSheet.show(pendingPayments)
        }
    }
}

internal fun StorePageView.handlePendingPaymentAction(
    action: StorePendingPaymentAction,
    payment: StorePurchaseEmptyBoxReleaseWorkItem
) {
    // This gate applies to every action, including read-only ones such as viewing the remark, so
    // nothing runs once the interlock is inactive.
    if (!canManagePayments || !paymentInterlock.requireActive()) return
    when (action) {
        StorePendingPaymentAction.RETURN_MODIFY -> showReceiptReturn(payment)
        StorePendingPaymentAction.CHANGE_PAYMENT_METHOD -> {
            // When a prepaymentPayer is set, the method-change action is ignored without any
            // message.
            if (payment.prepaymentPayer == null) {
                showPendingPaymentMethodSelection(payment)
            }
        }
        StorePendingPaymentAction.CANCEL_PREPAYMENT -> confirmPendingPrepaymentCancellation(payment)
        StorePendingPaymentAction.MODIFY_AMOUNT -> showPendingPaymentAmountEntry(payment)
        StorePendingPaymentAction.RECORD_LEDGER -> confirmPendingPaymentLedgerRecording(payment)
        StorePendingPaymentAction.VIEW_INFORMATION -> showPendingPaymentInformation(payment)
        StorePendingPaymentAction.VIEW_AMOUNT_REMARK -> showPendingPaymentAmountRemark(payment)
        StorePendingPaymentAction.CONFIRM -> {
            // Settlement runs in the coordinator, not in this file.
            pendingPaymentSettlementCoordinator.confirm(payment)
        }
    }
}

internal fun StorePageView.showPendingPaymentAmountEntry(
    payment: StorePurchaseEmptyBoxReleaseWorkItem
) {
    // The same block check is repeated in submitPendingPaymentAmountChange, because the state can
    // change while the sheet is open.
    if (!isRunning || !stateChangesAllowed) {
        onFlashMessage(paymentBlockMessage, MessageType.WARNING)
        return
    }
    // The sheet hands back the entry it is bound to plus the user's draft. After rebindAuthority
    // that entry may be a newer copy than payment.
    pendingPaymentAmountSheet.showEntry(payment) { authority, draft ->
        confirmPendingPaymentAmountChange(authority, draft)
    }
}

/**
 * A nonzero amount is submitted directly. A zero amount needs an explicit confirmation. For
 * example, 0.00 has signum 0 and opens the dialog, while 0.01 submits at once.
 */
internal fun StorePageView.confirmPendingPaymentAmountChange(
    payment: StorePurchaseEmptyBoxReleaseWorkItem,
    draft: StorePendingPaymentAmountDraft
) {
    if (draft.paymentAmount.signum() != 0) {
        submitPendingPaymentAmountChange(payment, draft)
        return
    }
    // When the entry's payment information was viewed, a fixed extra line is prepended to the
    // message. Cancelling calls finishSubmission(false) so the amount sheet leaves its submitting
    // state.
    actionDialog.showMessage(
        ActionMessageDialogConfig(
            type = MessageType.WARNING,
            message = (if (payment.paymentInformationViewed) "\u8bf7\u786e\u8ba4\u5c1a\u672a\u5b9e\u9645\u4ed8\u6b3e\u3002\n" else "") +
                context.getString(R.string.store_pending_payment_zero_amount_confirm),
            buttonSet = DialogButtonSet.CANCEL_CONFIRM,
            onConfirm = { submitPendingPaymentAmountChange(payment, draft) },
            onCancel = { pendingPaymentAmountSheet.finishSubmission(false) }
        )
    )
}

/**
 * The gate runs before the dialog so that a blocked state is reported without asking the user
 * first. submitPendingPaymentLedgerRecording checks it again when the user confirms.
 */
internal fun StorePageView.confirmPendingPaymentLedgerRecording(
    payment: StorePurchaseEmptyBoxReleaseWorkItem
) {
    if (!isRunning || !stateChangesAllowed) {
        onFlashMessage(paymentBlockMessage, MessageType.WARNING)
        return
    }
    actionDialog.showMessage(
        ActionMessageDialogConfig(
            type = MessageType.WARNING,
            message = (if (payment.paymentInformationViewed) "\u8bf7\u786e\u8ba4\u5c1a\u672a\u5b9e\u9645\u4ed8\u6b3e\u3002\n" else "") +
                context.getString(
                    R.string.store_pending_payment_record_ledger_confirm,
                    payment.prepaymentAmount.toPurchaseMoneyText()
                ),
            buttonSet = DialogButtonSet.CANCEL_CONFIRM,
            onConfirm = { submitPendingPaymentLedgerRecording(payment) }
        )
    )
}

/**
 * The guards run in this order: permission, a job already running, interlock, then run state. Only
 * the last one shows a message.
 */
internal fun StorePageView.submitPendingPaymentLedgerRecording(
    payment: StorePurchaseEmptyBoxReleaseWorkItem
) {
    if (!canManagePayments) return
    // A repeated confirm while a recording is in flight is ignored.
    if (pendingPaymentLedgerJob?.isActive == true) return
    if (!paymentInterlock.requireActive()) return
    if (!isRunning || !stateChangesAllowed) {
        onFlashMessage(paymentBlockMessage, MessageType.WARNING)
        return
    }

    // The progress dialog is always dismissed in finally, on success, failure or cancellation.
    networkDialog.show()
    pendingPaymentLedgerJob = scope.launch {
        try {
            // A new random request id is made for each submission, so two separate confirmations
            // send two distinct ids.
            val recorded = customerRepository.recordStorePendingPaymentLedger(
                payment,
                UUID.randomUUID().toString()
            )
            // If the status is not "LEDGER", check throws IllegalStateException. The generic
            // Exception handler catches it and shows the failure message even though the call
            // returned.
            check(recorded.paymentStatus == "LEDGER")
            // The recorded entry is removed locally before the re-fetch, so the sheet changes
            // without waiting for the network.
            pendingPayments = pendingPayments.filterNot { entry ->
                entry.id == payment.id && entry.paymentReason == payment.paymentReason
            }
            pendingPaymentSheet.updatePayments(pendingPayments)
            onFlashMessage(R.string.store_pending_payment_record_ledger_success, MessageType.TIP)
            refreshPendingPaymentSheet()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that coroutine cancellation propagates; finally still
            // clears the job and dialog.
            throw e
        } catch (e: ApiException) {
            Log.e(STORE_PAGE_LOG_TAG, "Unable to record receipt payment ledger: ${e.code}", e)
            handlePendingPaymentLedgerFailure(e)
        } catch (e: Exception) {
            Log.e(STORE_PAGE_LOG_TAG, "Unable to record receipt payment ledger", e)
            onFlashMessage(R.string.store_pending_payment_record_ledger_failed, MessageType.ERROR)
        } finally {
            pendingPaymentLedgerJob = null
            networkDialog.dismiss()
        }
    }
}

/**
 * This maps server error codes to messages. Every branch except FORBIDDEN and the fallback also
 * re-fetches, because the server state differs from the local list.
 */
internal fun StorePageView.handlePendingPaymentLedgerFailure(error: ApiException) {
    // A true result means the failure was already handled as terminal, so no further message is
    // shown.
    if (handleTerminalApiFailure(error)) return
    when (error.code) {
        "STORE_PENDING_PAYMENT_FORBIDDEN" -> {
            onFlashMessage(R.string.store_pending_payment_forbidden, MessageType.WARNING)
        }

        "STORE_PENDING_PAYMENT_NOT_FOUND" -> {
            onFlashMessage(R.string.store_pending_payment_already_settled, MessageType.WARNING)
            refreshPendingPaymentSheet()
        }

        "STORE_PENDING_PAYMENT_CHANGED" -> {
            onFlashMessage(R.string.store_pending_payment_record_ledger_conflict, MessageType.WARNING)
            refreshPendingPaymentSheet()
        }

        "STORE_PENDING_PAYMENT_ALREADY_SETTLED" -> {
            onFlashMessage(R.string.store_pending_payment_already_settled, MessageType.WARNING)
            refreshPendingPaymentSheet()
        }

        "STORE_PENDING_PAYMENT_LEDGER_ALREADY_RECORDED" -> {
            // A ledger that was recorded earlier is reported as a success, not as an error.
            onFlashMessage(R.string.store_pending_payment_record_ledger_success, MessageType.TIP)
            refreshPendingPaymentSheet()
        }

        else -> onFlashMessage(R.string.store_pending_payment_record_ledger_failed, MessageType.ERROR)
    }
}

/**
 * Every early exit that can leave the amount sheet in its submitting state calls
 * finishSubmission(false) first.
 */
internal fun StorePageView.submitPendingPaymentAmountChange(
    payment: StorePurchaseEmptyBoxReleaseWorkItem,
    draft: StorePendingPaymentAmountDraft
) {
    if (!canManagePayments) {
        pendingPaymentAmountSheet.finishSubmission(false)
        return
    }
    // A second submission while one is in flight is dropped.
    if (pendingPaymentAmountChangeJob?.isActive == true) return
    if (!paymentInterlock.requireActive()) return
    if (!isRunning || !stateChangesAllowed) {
        pendingPaymentAmountSheet.finishSubmission(false)
        onFlashMessage(paymentBlockMessage, MessageType.WARNING)
        return
    }

    networkDialog.show()
    pendingPaymentAmountChangeJob = scope.launch {
        try {
            // The draft carries its own clientRequestId. Unlike ledger recording, no new id is
            // generated here.
            customerRepository.changeStorePendingPaymentAmount(
                payment,
                draft.paymentAmount,
                draft.amountHandling,
                draft.amountRemark,
                draft.clientRequestId
            )
            // The sheet is told the submission succeeded before the local list is patched.
            pendingPaymentAmountSheet.finishSubmission(true)
            // This must be non-null. A null value throws IllegalArgumentException, which the
            // generic Exception handler catches.
            val suggestedAmount =
                requireNotNull(payment.suggestedPaymentAmount)
            pendingPayments =
                if (draft.paymentAmount.signum() == 0) {
                    pendingPayments.filterNot { entry ->
                        entry.id == payment.id && entry.paymentReason == payment.paymentReason
                    }
                } else {
                    // Only the matching entry is copied. BigDecimal.compareTo is used so that
                    // scale is ignored, for example 50.0 equals 50.00.
                    pendingPayments.map { entry ->
                        if (entry.id != payment.id || entry.paymentReason != payment.paymentReason) return@map entry
                        // paymentAmountModified becomes true when the draft differs from
                        // suggestedAmount; 120 against 100 gives true. The ledger fields survive
                        // only when the new amount equals prepaymentAmount. With a prepayment of
                        // 50, a new amount of 50 keeps them, while 45 clears paymentLedgerRecorded
                        // and sets paymentLedgerAmount to null. paymentVersion goes up by one, for
                        // example from 3 to 4.
                        entry.copy(
                            prepaymentAmount = draft.paymentAmount,
                            paymentAmountModified =
                                draft.paymentAmount
                                    .compareTo(suggestedAmount) != 0,
                            amountHandling = draft.amountHandling,
                            amountRemark = draft.amountRemark,
                            paymentLedgerRecorded =
                                draft.paymentAmount
                                    .compareTo(entry.prepaymentAmount) == 0 &&
                                    entry.paymentLedgerRecorded,
                            paymentLedgerAmount =
                                if (draft.paymentAmount.compareTo(entry.prepaymentAmount) == 0) {
                                    entry.paymentLedgerAmount
                                } else {
                                    null
                                },
                            paymentVersion =
                                entry.paymentVersion + 1L
                        )
                    }
                }
            // The dashboard count is updated because a zero amount may have removed the entry.
            dashboardContent.setPendingPaymentCount(pendingPayments.size)
            pendingPaymentSheet.updatePayments(pendingPayments)
            onFlashMessage(R.string.store_pending_payment_amount_change_success, MessageType.TIP)
            refreshPendingPaymentSheet()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            Log.e(STORE_PAGE_LOG_TAG, "Unable to change store pending payment amount: ${e.code}", e)
            handlePendingPaymentAmountFailure(e, payment)
        } catch (e: Exception) {
            Log.e(STORE_PAGE_LOG_TAG, "Unable to change store pending payment amount", e)
            pendingPaymentAmountSheet.finishSubmission(false)
            onFlashMessage(R.string.store_pending_payment_amount_change_failed, MessageType.ERROR)
        } finally {
            pendingPaymentAmountChangeJob = null
            networkDialog.dismiss()
        }
    }
}

/**
 * Every branch either calls finishSubmission(false) or dismisses the amount sheet, so it never
 * stays in its submitting state.
 */
internal fun StorePageView.handlePendingPaymentAmountFailure(
    error: ApiException,
    payment: StorePurchaseEmptyBoxReleaseWorkItem
) {
    // Terminal failures only release the sheet's submitting state and show no further message.
    if (handleTerminalApiFailure(error)) {
        pendingPaymentAmountSheet.finishSubmission(false)
        return
    }
    when (error.code) {
        "STORE_PENDING_PAYMENT_FORBIDDEN" -> {
            pendingPaymentAmountSheet.finishSubmission(false)
            onFlashMessage(R.string.store_pending_payment_forbidden, MessageType.WARNING)
        }

        "STORE_PENDING_PAYMENT_NOT_FOUND" -> {
            // The entry is gone, so the amount sheet closes instead of allowing a retry.
            pendingPaymentAmountSheet.dismiss()
            onFlashMessage(R.string.store_pending_payment_already_settled, MessageType.WARNING)
            refreshPendingPaymentSheet()
        }

        "STORE_PENDING_PAYMENT_CHANGED" -> {
            pendingPaymentAmountSheet.finishSubmission(false)
            onFlashMessage(R.string.store_pending_payment_amount_change_conflict, MessageType.WARNING)
            // A conflict reloads the list without a progress dialog. The sheet is then rebound to
            // the newest copy of the entry so that a retry uses current data. If the entry
            // disappeared, the sheet closes.
            refreshPendingPayments { refreshed ->
                if (!refreshed) return@refreshPendingPayments
                pendingPaymentSheet.updatePayments(pendingPayments)
                val latest = pendingPayments.firstOrNull { entry ->
                    entry.id == payment.id && entry.paymentReason == payment.paymentReason
                }
                if (latest == null) pendingPaymentAmountSheet.dismiss()
                else pendingPaymentAmountSheet.rebindAuthority(latest)
            }
        }

        "STORE_PENDING_PAYMENT_ALREADY_SETTLED" -> {
            pendingPaymentAmountSheet.dismiss()
            onFlashMessage(R.string.store_pending_payment_already_settled, MessageType.WARNING)
            refreshPendingPaymentSheet()
        }

        else -> {
            pendingPaymentAmountSheet.finishSubmission(false)
            onFlashMessage(R.string.store_pending_payment_amount_change_failed, MessageType.ERROR)
        }
    }
}

/**
 * There is no gate here. cancelPendingPrepayment checks permission, interlock and run state when
 * the user confirms.
 */
internal fun StorePageView.confirmPendingPrepaymentCancellation(
    payment: StorePurchaseEmptyBoxReleaseWorkItem
) {
    actionDialog.showMessage(
        ActionMessageDialogConfig(
            type = MessageType.WARNING,
            message = (if (payment.paymentInformationViewed) "\u8bf7\u786e\u8ba4\u5c1a\u672a\u5b9e\u9645\u4ed8\u6b3e\u3002\n" else "") +
                context.getString(
                    R.string.store_pending_payment_cancel_confirm,
                    payment.customerName,
                    payment.prepaymentAmount.toPurchaseMoneyText()
                ),
            buttonSet = DialogButtonSet.CANCEL_CONFIRM,
            onConfirm = { cancelPendingPrepayment(payment) }
        )
    )
}

/**
 * This uses the same guard sequence and single-job rule as ledger recording.
 */
internal fun StorePageView.cancelPendingPrepayment(
    payment: StorePurchaseEmptyBoxReleaseWorkItem
) {
    if (!canManagePayments) return
    if (pendingPaymentCancellationJob?.isActive == true) return
    if (!paymentInterlock.requireActive()) return
    if (!isRunning || !stateChangesAllowed) {
        onFlashMessage(paymentBlockMessage, MessageType.WARNING)
        return
    }

    networkDialog.show()
    pendingPaymentCancellationJob = scope.launch {
        try {
            // After the call succeeds, the entry is removed locally and the dashboard count is
            // updated before the re-fetch.
            customerRepository.cancelPurchasePrepayment(payment)
            pendingPayments = pendingPayments.filterNot { entry ->
                entry.id == payment.id && entry.paymentReason == payment.paymentReason
            }
            dashboardContent.setPendingPaymentCount(pendingPayments.size)
            pendingPaymentSheet.updatePayments(pendingPayments)
            onFlashMessage(R.string.store_pending_payment_cancel_success, MessageType.TIP)
            refreshPendingPaymentSheet()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            Log.e(STORE_PAGE_LOG_TAG, "Unable to cancel purchase prepayment: ${e.code}", e)
            // Any API failure re-fetches the list, whether or not it was terminal. A non-API
            // exception does not re-fetch.
            if (!handleTerminalApiFailure(e)) {
                onFlashMessage(R.string.store_pending_payment_cancel_failed, MessageType.ERROR)
            }
            refreshPendingPaymentSheet()
        } catch (e: Exception) {
            Log.e(STORE_PAGE_LOG_TAG, "Unable to cancel purchase prepayment", e)
            onFlashMessage(R.string.store_pending_payment_cancel_failed, MessageType.ERROR)
        } finally {
            pendingPaymentCancellationJob = null
            networkDialog.dismiss()
        }
    }
}

/**
 * The settled entry is removed locally with the same (id, paymentReason) match, then the server
 * list is re-fetched.
 */
internal fun StorePageView.handlePendingPaymentSettled(
    payment: StorePurchaseEmptyBoxReleaseWorkItem
) {
    pendingPayments = pendingPayments.filterNot { entry ->
        entry.id == payment.id && entry.paymentReason == payment.paymentReason
    }
    dashboardContent.setPendingPaymentCount(pendingPayments.size)
    pendingPaymentSheet.updatePayments(pendingPayments)
    onFlashMessage(R.string.store_pending_payment_success, MessageType.TIP)
    refreshPendingPaymentSheet()
}

/**
 * This re-fetches without a progress dialog and pushes the result to the sheet only on success. A
 * load failure has already shown its own message inside refreshPendingPayments.
 */
internal fun StorePageView.refreshPendingPaymentSheet() {
    refreshPendingPayments { refreshed ->
        if (refreshed) pendingPaymentSheet.updatePayments(pendingPayments)
    }
}

internal fun StorePageView.showPendingPaymentAmountRemark(payment: StorePurchaseEmptyBoxReleaseWorkItem) {
    actionDialog.showMessage(
        ActionMessageDialogConfig(
            type = MessageType.TIP,
            message = payment.amountRemark.ifBlank {
                context.getString(R.string.store_pending_payment_amount_remark_empty)
            },
            buttonSet = DialogButtonSet.CONFIRM
        )
    )
}

/**
 * This shares pendingPaymentMethodChangeJob with submitPendingPaymentMethodChange, so a submission
 * cannot start while the options are loading, and a second load cannot start while a submission is
 * in flight.
 */
internal fun StorePageView.showPendingPaymentMethodSelection(
    payment: StorePurchaseEmptyBoxReleaseWorkItem
) {
    if (pendingPaymentMethodChangeJob?.isActive == true) return
    if (!paymentInterlock.requireActive()) return
    if (!isRunning || !stateChangesAllowed) {
        onFlashMessage(paymentBlockMessage, MessageType.WARNING)
        return
    }
    networkDialog.show()
    pendingPaymentMethodChangeJob = scope.launch {
        try {
            val customer = customerRepository.customer(payment.customerId)
            // The CASH option is always removed from the list offered for a change.
            val options = buildPurchasePaymentMethodOptions(context, customer)
                .filterNot { option -> option.key == PurchasePrepaymentMethod.CASH.value }
            // A null current method throws and ends in the generic failure message.
            val currentMethod = requireNotNull(payment.prepaymentMethod)
            // Only offer the sheet when some other method than the current one exists.
            if (options.none { option -> option.key != currentMethod }) {
                onFlashMessage(R.string.purchase_payment_method_change_unavailable, MessageType.WARNING)
                return@launch
            }
            // Selecting an option only starts submitPendingPaymentMethodChange. The progress
            // dialog is dismissed in finally once the sheet is shown.
            paymentMethodSelectionSheet.showSheet(
                currentMethod = currentMethod,
                currentLabel = prepaymentMethodLabel(context, currentMethod),
                options = options,
                titleRes = R.string.purchase_payment_method_change_title,
                accessibilityRes = R.string.purchase_payment_method_change_accessibility_title,
                onSelected = { selected ->
                    submitPendingPaymentMethodChange(payment, selected.key)
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (error: Exception) {
            Log.e(STORE_PAGE_LOG_TAG, "Unable to load store payment methods", error)
            if (error !is ApiException || !handleTerminalApiFailure(error)) {
                onFlashMessage(R.string.purchase_payment_method_change_failed, MessageType.ERROR)
            }
        } finally {
            pendingPaymentMethodChangeJob = null
            networkDialog.dismiss()
        }
    }
}

/**
 * No progress dialog is shown here. The selection sheet's finishSubmission reports the outcome on
 * every path except a job that is already active or an inactive interlock.
 */
internal fun StorePageView.submitPendingPaymentMethodChange(
    payment: StorePurchaseEmptyBoxReleaseWorkItem,
    newMethod: String
) {
    if (!canManagePayments) {
        paymentMethodSelectionSheet.finishSubmission(false)
        return
    }
    if (pendingPaymentMethodChangeJob?.isActive == true) return
    if (!paymentInterlock.requireActive()) return
    if (!isRunning || !stateChangesAllowed) {
        paymentMethodSelectionSheet.finishSubmission(false)
        onFlashMessage(paymentBlockMessage, MessageType.WARNING)
        return
    }
    pendingPaymentMethodChangeJob = scope.launch {
        try {
            customerRepository.changeStorePendingPaymentMethod(payment, newMethod)
            paymentMethodSelectionSheet.finishSubmission(true)
            onFlashMessage(R.string.purchase_payment_method_change_success, MessageType.TIP)
            refreshPendingPayments { refreshed ->
                if (refreshed) pendingPaymentSheet.updatePayments(pendingPayments)
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: ApiException) {
            // finishSubmission(false) runs before the terminal check, so the sheet is released
            // even when terminal handling returns early.
            paymentMethodSelectionSheet.finishSubmission(false)
            Log.e(STORE_PAGE_LOG_TAG, "Unable to change store payment method: ${error.code}", error)
            if (handleTerminalApiFailure(error)) return@launch
            onFlashMessage(
                if (error.code == "CUSTOMER_PAYMENT_METHOD_INVALID") {
                    R.string.purchase_payment_method_change_unavailable
                } else {
                    R.string.purchase_payment_method_change_failed
                },
                MessageType.WARNING
            )
        } catch (error: Exception) {
            paymentMethodSelectionSheet.finishSubmission(false)
            Log.e(STORE_PAGE_LOG_TAG, "Unable to change store payment method", error)
            onFlashMessage(R.string.purchase_payment_method_change_failed, MessageType.ERROR)
        } finally {
            pendingPaymentMethodChangeJob = null
        }
    }
}

internal fun StorePageView.showPendingPaymentInformation(
    payment: StorePurchaseEmptyBoxReleaseWorkItem
) {
    // Receipt entries send paymentVersion and all other reasons send taskVersion as
    // expectedVersion. After a local amount change, that version is the incremented value.
    if (pendingPaymentInformationJob?.isActive == true) return
    // Receipt payments are versioned by payment, all others by their task.
    val expectedVersion = if (payment.paymentReason.name == "RECEIPT") {
        payment.paymentVersion
    } else {
        payment.taskVersion
    }
    networkDialog.show()
    pendingPaymentInformationJob = scope.launch {
        try {
            val response =
                customerRepository.api.openStorePaymentInformation(
                    payment.paymentReason.name,
                    payment.id,
                    expectedVersion
                )
            // When the view is detached, the sheet is closed or the interlock is inactive, the
            // response is dropped without a message; finally still clears the job and dialog.
            if (!isAttachedToWindow || !pendingPaymentSheet.isShowing ||
                !paymentInterlock.requireActive()
            ) {
                return@launch
            }
            // The response must echo the requested id, reason and version. Any mismatch throws
            // IllegalArgumentException, which leads to the load-failed warning and a re-fetch.
            require(
                response.paymentId == payment.id &&
                    response.paymentReason == payment.paymentReason.name &&
                    response.version == expectedVersion
            )
            // The amount is converted to BigDecimal and compared with compareTo, so 10.0 and 10.00
            // match.
            require(
                response.method == payment.prepaymentMethod &&
                    BigDecimal(response.amount).compareTo(payment.prepaymentAmount) == 0
            )
            // The entry is marked as viewed before anything is shown. From then on the
            // amount-zero, ledger and cancel confirmations prepend their extra line.
            pendingPayments = pendingPayments.map { entry ->
                if (entry.id != payment.id || entry.paymentReason != payment.paymentReason) return@map entry
                entry.copy(paymentInformationViewed = true)
            }
            pendingPaymentSheet.updatePayments(pendingPayments)
            val dialogAmount = payment.prepaymentAmount.toPurchaseMoneyText()
            // Cash needs no paymentDetails and shows a fixed information text.
            if (response.method == "CASH") {
                paymentPreviewSheet.showText(
                    methodName = prepaymentMethodLabel(context, response.method),
                    information = context.getString(R.string.store_pending_payment_cash_information),
                    paymentAmount = dialogAmount
                )
                return@launch
            }
            // Non-cash responses must carry details whose method matches. Each one also needs
            // either a store transfer or a non-blank payee.
            val storePayment = requireNotNull(response.paymentDetails)
            require(
                storePayment.method == response.method &&
                    (storePayment.storeTransfer ||
                        storePayment.payeeName.isNotBlank())
            )
            // The display is chosen in this order: a store transfer shows text, then a non-blank
            // QR URL shows the code, and otherwise the payment text is required and shown with the
            // payee as subtitle.
            if (storePayment.storeTransfer) {
                paymentPreviewSheet.showText(
                    methodName = storePayment.name,
                    information = storePayment.paymentInformation,
                    paymentAmount = dialogAmount
                )
            } else if (storePayment.qrPublicUrl.isNotBlank()) {
                paymentPreviewSheet.showQrCode(
                    methodName = storePayment.name,
                    imageUri = storePayment.qrPublicUrl,
                    customerName = storePayment.payeeName,
                    paymentAmount = dialogAmount,
                    onImageUnavailable = {
                        onFlashMessage(R.string.payment_management_image_unavailable, MessageType.ERROR)
                    }
                )
            } else {
                require(storePayment.paymentInformation.isNotBlank())
                paymentPreviewSheet.showText(
                    methodName = storePayment.name,
                    information = storePayment.paymentInformation,
                    customerName = storePayment.payeeName,
                    paymentAmount = dialogAmount
                )
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            // Terminal API failures stop here. Any other failure shows a warning and re-fetches,
            // because the entry may have changed.
            if (error !is ApiException || !handleTerminalApiFailure(error)) {
                onFlashMessage(R.string.store_pending_payment_load_failed, MessageType.WARNING)
                refreshPendingPaymentSheet()
            }
        } finally {
            pendingPaymentInformationJob = null
            networkDialog.dismiss()
        }
    }
}

/**
 * onFinished is called exactly once per call. It gets false at once when permission is missing or
 * a load is already running; otherwise it gets the outcome from finally.
 */
internal fun StorePageView.refreshPendingPayments(
    showProgress: Boolean = false,
    onFinished: (Boolean) -> Unit = {}
) {
    // Without permission, all pending-payment state is cleared, any running load is cancelled, and
    // the sheet and progress dialog are closed.
    if (!canManagePayments) {
        pendingPaymentsRefreshAgain = false
        pendingPaymentsJob?.cancel()
        pendingPayments = emptyList()
        pendingPaymentsLoaded = false
        pendingPaymentSheet.dismiss()
        networkDialog.dismiss()
        dashboardContent.setPendingPaymentCount(0)
        onFinished(false)
        return
    }
    // Overlapping requests are merged. For example, three calls during one load set the flag three
    // times but cause only one follow-up load, which runs without progress and with the default
    // callback.
    if (pendingPaymentsJob?.isActive == true) {
        pendingPaymentsRefreshAgain = true
        onFinished(false)
        return
    }
    if (showProgress) networkDialog.show()
    // The local result flag stays false unless the list was loaded and applied. Any failure leaves
    // the previous pendingPayments unchanged.
    pendingPaymentsJob = scope.launch {
        var refreshed = false
        try {
            pendingPayments = customerRepository.storePendingPayments()
            pendingPaymentsLoaded = true
            dashboardContent.setPendingPaymentCount(pendingPayments.size)
            pendingPaymentSheet.updatePayments(pendingPayments)
            updateScrollEffects()
            refreshed = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            Log.e(STORE_PAGE_LOG_TAG, "Unable to load store pending payments: ${e.code}", e)
            if (!handleTerminalApiFailure(e)) {
                onFlashMessage(R.string.store_pending_payment_load_failed, MessageType.ERROR)
            }
        } catch (e: Exception) {
            Log.e(STORE_PAGE_LOG_TAG, "Unable to load store pending payments", e)
            onFlashMessage(R.string.store_pending_payment_load_failed, MessageType.ERROR)
        } finally {
            // The job field is cleared first because this coroutine is still active while finally
            // runs. Otherwise the follow-up call at the end would see an active job and only set
            // the flag again.
            pendingPaymentsJob = null
            if (showProgress) networkDialog.dismiss()
            onFinished(refreshed)
            if (pendingPaymentsRefreshAgain) {
                pendingPaymentsRefreshAgain = false
                refreshPendingPayments()
            }
        }
    }
}

/**
 * This is separate from the payment interlock. It loads collections for activeStoreId and opens
 * the sheet only when the load succeeds, with one load at a time.
 */
internal fun StorePageView.openPendingCollections() {
    if (!canManagePayments) return
    if (pendingCollectionsJob?.isActive == true) return
    networkDialog.show()
    pendingCollectionsJob = scope.launch {
        try {
            pendingCollections = storeBusinessRepository.loadPendingCollections(
                activeStoreId
            )
            dashboardContent.setPendingCollectionCount(pendingCollections.size)
            pendingCollectionSheet.show(pendingCollections)
            updateScrollEffects()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            Log.e(STORE_PAGE_LOG_TAG, "Unable to load pending collection list: ${e.code}", e)
            // Terminal API failures get no extra message here. Every other failure leaves
            // pendingCollections unchanged and the sheet unopened.
            if (!handleTerminalApiFailure(e)) {
                onFlashMessage(R.string.store_pending_collection_load_failed, MessageType.ERROR)
            }
        } catch (e: Exception) {
            Log.e(STORE_PAGE_LOG_TAG, "Unable to load pending collection list", e)
            onFlashMessage(R.string.store_pending_collection_load_failed, MessageType.ERROR)
        } finally {
            pendingCollectionsJob = null
            networkDialog.dismiss()
        }
    }
}
