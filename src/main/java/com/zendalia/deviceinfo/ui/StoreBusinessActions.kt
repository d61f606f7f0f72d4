/*
 * Runs the store page's retail, shipment and temporary balance actions as extensions on
 * StorePageView. Each open function loads what a sheet or dialog needs in a coroutine on scope,
 * then shows it with a submit callback that points back to the matching submit function here.
 * Retail loading and submitting share retailJob, and balance loading and submitting share
 * balanceJob, so a call made while either is active returns at once. Every job clears its field in
 * finally.
 */
package com.zendalia.deviceinfo.ui

import android.util.Log
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.InventorySyncStatus
import com.zendalia.deviceinfo.data.StoreRetailSubmissionData
import com.zendalia.deviceinfo.data.StoreTemporaryBalanceSubmissionData
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.CustomerQuickTaskResolvedFailure
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal fun StorePageView.openRetail() {
    // Ignores repeat taps while a retail load or submit is running, since both keep their
    // coroutine in retailJob.
    if (retailJob?.isActive == true) return

    // When the page isn't running or state changes are disallowed, only a warning is shown and no
    // job starts.
    if (!isRunning || !stateChangesAllowed) {
        onFlashMessage(operationBlockMessage, MessageType.WARNING)
        return
    }

    networkDialog.show()
    retailJob = scope.launch {
        try {
            // A refreshed inventory counts only when its sync status is SYNCED, so a null or
            // unsynced result leaves latestInventory null.
            val latestInventory = storeBusinessRepository.refreshLatestConfirmedInventory(activeStoreId)
                ?.takeIf { it.syncStatus == InventorySyncStatus.SYNCED }
            // Falls back to the cached values, so an unsynced refresh can still open the sheet if
            // earlier values exist.
            val values = latestInventory?.values ?: currentInventoryValues
            val settings = storeBusinessRepository.loadBasicSettings(activeStoreId)
            val todayPrice = storeBusinessRepository.loadTodayPrice(activeStoreId)
            val paymentConfiguration = customerRepository.useBuiltInCustomerKeyboard()
            val paymentSnapshot = storePaymentConfigurationRepository.load()
            val paymentMethods = paymentSnapshot.retailPaymentOptions()
            // An empty option list throws IllegalArgumentException, which the generic Exception
            // branch reports as a load failure.
            require(paymentMethods.isNotEmpty()) { "请先在店铺收款方式中开启现金或配置有效收款资料" }
            when {
                values == null -> onFlashMessage(R.string.store_retail_inventory_required, MessageType.WARNING)
                settings == null -> onFlashMessage(R.string.store_retail_settings_required, MessageType.WARNING)
                todayPrice == null -> onFlashMessage(R.string.store_retail_price_required, MessageType.WARNING)
                else -> {
                    currentInventoryValues = values
                    // The price and box weight strings are parsed as BigDecimal, so a malformed
                    // value throws NumberFormatException and ends in the load-failed message.
                    retailSheet.show(
                        inventory = values,
                        retailPrice = BigDecimal(todayPrice.retailPrice),
                        boxWeightKg = BigDecimal(settings.boxWeightKg),
                        paymentMethods = paymentMethods,
                        useBuiltInKeyboard = paymentConfiguration,
                        onSubmit = this@openRetail::submitRetail
                    )
                }
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancelling scope stops the coroutine instead of being reported as a
            // failure, while finally still runs.
            throw cancelled
        } catch (e: ApiException) {
            Log.e("StorePageView", "Unable to load store retail data: ${e.code}", e)
            // When handleTerminalApiFailure returns true, the generic flash is skipped.
            if (!handleTerminalApiFailure(e)) onFlashMessage(R.string.store_retail_load_failed, MessageType.ERROR)
        } catch (e: Exception) {
            Log.e("StorePageView", "Unable to load store retail data", e)
            onFlashMessage(R.string.store_retail_load_failed, MessageType.ERROR)
        } finally {
            // Cleared on every exit path, cancellation included, so the next tap can start a new
            // job.
            retailJob = null
            networkDialog.dismiss()
        }
    }
}

internal fun StorePageView.submitRetail(submission: StoreRetailSubmissionData) {
    // Shares retailJob with openRetail, so a submit cannot overlap a load or another submit.
    if (retailJob?.isActive == true) return

    if (!isRunning || !stateChangesAllowed) {
        // Tells the sheet the submission failed, so it can leave its submitting state.
        retailSheet.finishSubmission(false)
        onFlashMessage(operationBlockMessage, MessageType.WARNING)
        return
    }

    networkDialog.show()
    retailJob = scope.launch {
        try {
            val record = storeBusinessRepository.createRetail(activeStoreId, submission)
            // The inventory from the server record replaces the shown values only after a
            // successful create.
            setInventoryValues(record.inventory.values)
            retailSheet.finishSubmission(true)
            onFlashMessage(R.string.store_retail_completed, MessageType.TIP)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: ApiException) {
            Log.e("StorePageView", "Unable to submit store retail: ${e.code}", e)
            retailSheet.finishSubmission(false)
            if (!handleTerminalApiFailure(e)) onFlashMessage(R.string.store_retail_submit_failed, MessageType.ERROR)
        } catch (e: Exception) {
            Log.e("StorePageView", "Unable to submit store retail", e)
            retailSheet.finishSubmission(false)
            onFlashMessage(R.string.store_retail_submit_failed, MessageType.ERROR)
        } finally {
            retailJob = null
            networkDialog.dismiss()
        }
    }
}

/**
 * Only the page state is checked here, with no job or network dialog.
 */
internal fun StorePageView.openShipment() {
    if (!isRunning || !stateChangesAllowed) {
        onFlashMessage(operationBlockMessage, MessageType.WARNING)
        return
    }
    shipmentFlow.open()
}

internal fun StorePageView.openBalance() {
    if (balanceJob?.isActive == true) return

    // Unlike openRetail, this function checks no page state and shows no network dialog.
    balanceJob = scope.launch {
        try {
            // Any refreshed inventory is used whatever its sync status, and a null result or a
            // missing active account makes requireNotNull throw, ending in the generic error
            // message.
            val inventoryValues = requireNotNull(storeBusinessRepository.refreshLatestConfirmedInventory(activeStoreId)).values
            val keyboardEnabled = customerRepository.useBuiltInCustomerKeyboard()
            temporaryBalanceDialog.showEntry(
                inventoryValues = inventoryValues,
                keyboardEnabled = keyboardEnabled,
                accountId = requireNotNull(customerRepository.activeAccountId),
                storeId = activeStoreId,
                onSubmit = this@openBalance::submitTemporaryBalance
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            onFlashMessage(R.string.temporary_balance_submit_failed, MessageType.ERROR)
        } finally {
            balanceJob = null
        }
    }
}

internal fun StorePageView.submitTemporaryBalance(
    entry: StoreTemporaryBalanceSubmissionData,
    recover: Boolean
) {
    // Shares balanceJob with openBalance, so loading an entry and submitting one never run
    // together.
    if (balanceJob?.isActive == true) return

    if (!isRunning || !stateChangesAllowed) {
        // canRetry is true because no request was sent.
        temporaryBalanceDialog.finishSubmission(false, canRetry = true)
        onFlashMessage(operationBlockMessage, MessageType.WARNING)
        return
    }

    networkDialog.show()
    balanceJob = scope.launch {
        try {
            // recover is passed straight through to the repository.
            val result = storeBusinessRepository.createTemporaryBalance(activeStoreId, entry, recover)
            setInventoryValues(result.inventory.values)
            temporaryBalanceDialog.finishSubmission(true)
            onFlashMessage(R.string.temporary_balance_submit_success, MessageType.TIP)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: ApiException) {
            Log.e("StorePageView", "Unable to submit store temporary balance: ${e.code}", e)
            // Only plain client rejections (4xx except auth, timeout, rate limit and pending-request codes) are retryable
            val retryable = e.statusCode in 400..499 && e.statusCode !in setOf(401, 403, 408, 429) &&
                e.code !in setOf("CLIENT_REQUEST_PROCESSING", "CLIENT_REQUEST_UNKNOWN")
            // For example, a status of 409 with any other code is retryable, while 401, 429 or any
            // 5xx status is not.
            temporaryBalanceDialog.finishSubmission(false, retryable)
            if (!handleTerminalApiFailure(e)) {
                onFlashMessage(
                    when (e.code) {
                        "STORE_TEMPORARY_BALANCE_CASH_INSUFFICIENT" -> R.string.store_temporary_balance_cash_insufficient
                        "STORE_TEMPORARY_BALANCE_FUND_INSUFFICIENT" -> R.string.store_temporary_balance_fund_insufficient
                        else -> R.string.temporary_balance_submit_failed
                    },
                    MessageType.ERROR
                )
            }
        } catch (e: CustomerQuickTaskResolvedFailure) {
            // This failure always allows a retry.
            temporaryBalanceDialog.finishSubmission(false, canRetry = true)
            onFlashMessage(R.string.temporary_balance_submit_failed, MessageType.ERROR)
        } catch (e: Exception) {
            Log.e("StorePageView", "Unable to submit store temporary balance", e)
            // No retry flag is passed, so the dialog's default applies.
            temporaryBalanceDialog.finishSubmission(false)
            onFlashMessage(R.string.temporary_balance_submit_failed, MessageType.ERROR)
        } finally {
            // Cleared on every path so that a new entry or submission can start.
            balanceJob = null
            networkDialog.dismiss()
        }
    }
}
