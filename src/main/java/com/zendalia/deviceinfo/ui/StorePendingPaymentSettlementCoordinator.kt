/*
 * Settles a store's pending payment from the UI and reports how it went. confirm sends
 * store-transfer payments to a fund picker sheet and other payments to a balance check and a
 * confirmation dialog, and both paths end in submit. submit runs one settlement at a time while a
 * progress dialog shows. It keeps a request id and the chosen transfer fund under a key built from
 * the payment, so a retry after a failure resends the same id and preselects the same fund.
 * release cancels the scope for good, so no later submit can launch.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.util.Log
import android.view.Window
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.CustomerRepository
import com.zendalia.deviceinfo.data.StorePurchaseEmptyBoxReleaseWorkItem
import com.zendalia.deviceinfo.data.network.ApiException
import java.math.BigDecimal
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class StorePendingPaymentSettlementCoordinator(
    private val context: Context,
    private val repository: CustomerRepository,
    private val canSettle: () -> Boolean,
    private val blockedMessage: () -> Int,
    private val availableBalance: (String) -> BigDecimal?,
    private val handleTerminalApiFailure: (ApiException) -> Boolean,
    private val onFlashMessage: (Int, MessageType) -> Unit,
    private val onSettled: (StorePurchaseEmptyBoxReleaseWorkItem) -> Unit,
    private val onRefreshRequired: () -> Unit,
    private val navigationHost: () -> Window,
) {
    /**
     * SupervisorJob keeps one failed settlement from cancelling the scope. Main.immediate runs the
     * settlement block and its callbacks on the main dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val actionDialog = ActionMessageDialog(context)
    private val networkDialog = NetworkConnectionProgressDialog(context)
    private val fundSheet = DeliveryCollectionMethodSheet(context)
    /**
     * Maps a request key to the request id sent to the repository. An entry survives failures that
     * nothing clears, which makes retries reuse it.
     */
    private val requestIds = LinkedHashMap<String, String>()
    /**
     * Holds the payment snapshot and fund chosen for a store transfer, kept until it succeeds or
     * fails with a definitive code.
     */
    private val transferAttempts = LinkedHashMap<String, TransferAttempt>()
    /**
     * For store transfers, these codes drop both the request id and the saved fund, so the next
     * confirm starts with a fresh id and no preselected fund.
     */
    private val definitiveTransferErrors = setOf(
        "STORE_PAYMENT_BALANCE_INSUFFICIENT",
        "STORE_PENDING_PAYMENT_CHANGED",
        "STORE_PENDING_PAYMENT_ALREADY_SETTLED",
        "STORE_PENDING_PAYMENT_NOT_FOUND",
        "STORE_FUND_BALANCE_UNAVAILABLE",
        "STORE_PENDING_PAYMENT_FORBIDDEN",
    )
    private var settlementJob: Job? = null

    fun confirm(payment: StorePurchaseEmptyBoxReleaseWorkItem) {
        // A second tap while a settlement is running is ignored.
        if (settlementJob?.isActive == true) return
        if (!canSettle()) {
            onFlashMessage(blockedMessage(), MessageType.WARNING)
            return
        }
        if (payment.storeTransfer) {
            val attempt = transferAttempts[requestKey(payment)]
            // On a retry, the stored snapshot is shown and submitted instead of the passed
            // payment. This keeps the amount tied to the reused request id.
            val effective = attempt?.payment ?: payment
            fundSheet.showStoreTransfer(
                effective.customerName,
                effective.prepaymentAmount,
                navigationHost(),
                attempt?.fund,
            ) { fund -> submit(effective, fund) }
            return
        }
        // A non-transfer payment must carry a prepaymentMethod, and a null one throws
        // IllegalArgumentException here.
        confirmDebit(payment, requireNotNull(payment.prepaymentMethod))
    }

    private fun confirmDebit(
        payment: StorePurchaseEmptyBoxReleaseWorkItem,
        method: String,
    ) {
        val balance = availableBalance(method)
        // A null balance counts as unknown and goes on to confirmation, leaving the check to the
        // server. With a balance of 50 and an amount of 80, the shortage dialog opens instead.
        if (balance != null && balance < payment.prepaymentAmount) {
            showBalanceShortage(method)
            return
        }
        actionDialog.showMessage(
            ActionMessageDialogConfig(
                type = MessageType.TIP,
                message = context.getString(
                    R.string.store_pending_payment_confirm_message,
                    prepaymentMethodLabel(context, method),
                    payment.prepaymentAmount.stripTrailingZeros().toPlainString(),
                ),
                buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                onConfirm = { submit(payment, null) },
            ),
        )
    }

    fun release() {
        settlementJob?.cancel()
        settlementJob = null
        scope.cancel()
        actionDialog.dismiss()
        fundSheet.dismiss()
        networkDialog.dismiss()
    }

    fun dismissConfirmation() {
        actionDialog.dismiss()
        fundSheet.dismiss()
    }

    private fun submit(
        payment: StorePurchaseEmptyBoxReleaseWorkItem,
        settlementFundMethod: String?,
    ) {
        // The checks are repeated because the sheet or dialog callback can run some time after
        // confirm.
        if (settlementJob?.isActive == true) return
        if (!canSettle()) {
            onFlashMessage(blockedMessage(), MessageType.WARNING)
            return
        }
        val key = requestKey(payment)
        if (settlementFundMethod != null) {
            // The fund is recorded before the request, so a failed attempt can still preselect it.
            transferAttempts[key] = TransferAttempt(payment, settlementFundMethod)
        }
        // Retries of the same payment reuse the request id until it is cleared.
        val requestId = requestIds.getOrPut(key) { UUID.randomUUID().toString() }
        networkDialog.show()
        settlementJob = scope.launch {
            try {
                repository.settleStorePendingPayment(payment, requestId, settlementFundMethod)
                // Entries are cleared here only on success.
                requestIds.remove(key)
                transferAttempts.remove(key)
                onSettled(payment)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that release is not reported as a settlement
                // failure.
                throw cancelled
            } catch (error: ApiException) {
                Log.e(LOG_TAG, "Unable to settle store pending payment: ${error.code}", error)
                if (payment.storeTransfer && error.code in definitiveTransferErrors) {
                    requestIds.remove(key); transferAttempts.remove(key)
                }
                // A true result means the terminal handler has taken the error, and no further
                // message is shown.
                if (!handleTerminalApiFailure(error)) {
                    // The method passed on is the transfer fund, else the prepayment method, else
                    // an empty string.
                    handleFailure(error, settlementFundMethod ?: payment.prepaymentMethod.orEmpty(), key)
                }
            } catch (error: Exception) {
                Log.e(LOG_TAG, "Unable to settle store pending payment", error)
                onFlashMessage(R.string.store_pending_payment_failed, MessageType.ERROR)
            } finally {
                // This runs on success, failure and cancellation alike, so the next submit can
                // start and the progress dialog never stays up.
                settlementJob = null
                networkDialog.dismiss()
            }
        }
    }

    private fun handleFailure(error: ApiException, debitMethod: String, key: String) {
        when (error.code) {
            "STORE_PAYMENT_BALANCE_INSUFFICIENT" ->
                showBalanceShortage(error.paymentMethod ?: debitMethod)
            "STORE_FUND_BALANCE_UNAVAILABLE" ->
                onFlashMessage(R.string.store_pending_payment_fund_unavailable, MessageType.WARNING)
            "STORE_PENDING_PAYMENT_FORBIDDEN" ->
                onFlashMessage(R.string.store_pending_payment_forbidden, MessageType.WARNING)
            "STORE_PENDING_PAYMENT_CHANGED",
            "STORE_PENDING_PAYMENT_ALREADY_SETTLED",
            "STORE_PENDING_PAYMENT_NOT_FOUND" -> {
                // This is the only place a debit payment's id is dropped on failure, since the
                // definitive-code cleanup above applies only to transfers.
                requestIds.remove(key)
                onFlashMessage(
                    if (error.code == "STORE_PENDING_PAYMENT_CHANGED") R.string.store_pending_payment_changed
                    else R.string.store_pending_payment_already_settled,
                    MessageType.WARNING,
                )
                onRefreshRequired()
            }
            else -> onFlashMessage(R.string.store_pending_payment_failed, MessageType.ERROR)
        }
    }

    private fun showBalanceShortage(method: String) {
        actionDialog.showMessage(
            ActionMessageDialogConfig(
                type = MessageType.WARNING,
                message = context.getString(
                    R.string.store_pending_payment_balance_insufficient,
                    prepaymentMethodLabel(context, method),
                ),
                buttonSet = DialogButtonSet.CANCEL_CONFIRM,
            ),
        )
    }

    /**
     * For example, reason "X" and id 42 give "X:42", so the same id under different reasons is
     * tracked separately.
     */
    private fun requestKey(payment: StorePurchaseEmptyBoxReleaseWorkItem): String =
        "${payment.paymentReason}:${payment.id}"

    private data class TransferAttempt(
        val payment: StorePurchaseEmptyBoxReleaseWorkItem,
        val fund: String,
    )

    private companion object {
        const val LOG_TAG = "StorePendingPayment"
    }
}
