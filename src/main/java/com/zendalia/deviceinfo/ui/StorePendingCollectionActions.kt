/*
 * Handles the actions a store user can take on a pending payment collection: viewing its payment
 * details, changing its payment method, settling it, recording it to the ledger, adding or
 * deducting deposits, and adding return or breakage adjustments. handlePendingCollectionAction is
 * the single entry point and sends each action to a helper that opens a sheet or dialog. Every
 * write ends up in runCollectionMutation, which saves the change, reloads the pending list and
 * updates the dashboard count and the list sheet. All loaders and writers share
 * pendingCollectionMutationJob as a single-flight guard: a new job is not started while one is
 * active, and each job clears the guard and dismisses networkDialog in its finally block.
 */
package com.zendalia.deviceinfo.ui

import android.util.Log
import com.zendalia.deviceinfo.ZendaLiaApplication
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StorePendingCollectionData
import com.zendalia.deviceinfo.data.menuOrder
import com.zendalia.deviceinfo.data.optionEnabled
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.PaymentQrUnavailableException
import com.zendalia.deviceinfo.isValidDeliveryDepositDeductionInput
import com.zendalia.deviceinfo.isValidDeliveryDepositInput
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import com.zendalia.deviceinfo.PaymentQrPreparationCoordinator
import com.zendalia.deviceinfo.data.SessionSnapshot

/**
 * Source type that marks a customer delivery; such items get no payment view here and are not
 * offered cash.
 */
private const val SOURCE_CUSTOMER_DELIVERY = "CUSTOMER_DELIVERY"

/**
 * Payment method type removed for customer deliveries.
 */
private const val PAYMENT_METHOD_CASH = "CASH"

internal fun StorePageView.handlePendingCollectionAction(
    action: PendingPaymentCustomerAction,
    item: StorePendingCollectionData
) {
    // Without payment permission every action is ignored, so no sheet or dialog ever opens.
    if (!canManagePayments) return
    // Built once for the branches that need the customer's name, amount, existing adjustments or
    // account.
    val customer = item.asPendingPaymentCustomer()
    when (action) {
        // For customer deliveries VIEW_PAYMENT does nothing.
        PendingPaymentCustomerAction.VIEW_PAYMENT -> if (item.sourceType != SOURCE_CUSTOMER_DELIVERY) {
            showCollectionPayment(item)
        }

        // Nothing is done for COPY_INFO in this handler.
        PendingPaymentCustomerAction.COPY_INFO -> Unit
        PendingPaymentCustomerAction.CONFIRM_PAYMENT -> confirmCollectionPayment(item)
        // Delivery collections change their method through the collection sheet itself.
        PendingPaymentCustomerAction.CHANGE_PAYMENT_METHOD -> if (item.sourceType == "DELIVERY_COLLECTION") {
            confirmCollectionPayment(item)
        } else {
            showCollectionPaymentMethod(item)
        }
        PendingPaymentCustomerAction.RECORD_LEDGER -> confirmCollectionLedgerRecording(item)
        // The account screen opens from the dismiss callback, so it runs only after the collection
        // sheet has closed.
        PendingPaymentCustomerAction.VIEW_ACCOUNT -> pendingCollectionSheet.dismissForNavigation {
            onPendingCollectionAccount(customer)
        }
        // Passes any existing return so the sheet can prefill it; a submitted draft goes to
        // submitCollectionAdjustment.
        PendingPaymentCustomerAction.RETURN_REFUND -> pendingCollectionAdjustmentSheet.showReturnRefund(
            customerName = customer.customerName,
            receivable = customer.amount,
            existing = customer.returnRefund
        ) { submitCollectionAdjustment(item, it) }
        PendingPaymentCustomerAction.ADD_BREAKAGE -> pendingCollectionAdjustmentSheet.showBreakage(
            customerName = customer.customerName,
            receivable = customer.amount,
            existing = customer.breakage
        ) { submitCollectionAdjustment(item, it) }
        PendingPaymentCustomerAction.ADD_DEPOSIT -> showCollectionDeposit(item)
        PendingPaymentCustomerAction.DEDUCT_DEPOSIT -> showCollectionDepositDeduction(item)
    }
}

// Cash is not offered for customer deliveries.
internal fun availablePendingCollectionPaymentMethods(
    sourceType: String,
    methods: List<DeliveryPaymentMethodOption>
): List<DeliveryPaymentMethodOption> =
    if (sourceType == SOURCE_CUSTOMER_DELIVERY) {
        // Example: for CUSTOMER_DELIVERY, options [CASH, QR] become [QR]; any other source type
        // gets the list unchanged, even if it is empty.
        methods.filterNot { it.type == PAYMENT_METHOD_CASH }
    } else {
        methods
    }

/**
 * Maps a collection row to the shape the adjustment sheets and the account view use;
 * deliveredBoxes is narrowed with toInt, and sourceKey becomes the payment target.
 */
internal fun StorePendingCollectionData.asPendingPaymentCustomer(): PendingPaymentCustomer =
    PendingPaymentCustomer(
        customerId = customerId,
        customerName = customerName,
        paymentMethod = paymentMethodName,
        paymentMethodType = paymentMethodType,
        amount = paymentAmount,
        boxCount = deliveredBoxes.toInt(),
        paymentMethodKey = paymentMethodKey,
        taskKey = sourceKey,
        resultVersion = version,
        informationSourceType = sourceType,
        paymentInformation = paymentInformation,
        paymentQrPublicUrl = paymentQrPublicUrl,
        depositAmount = depositAmount,
        emptyBoxDifference = emptyBoxDifference,
        amountDifference = amountDifference,
        emptyBoxHandling = emptyBoxHandling,
        emptyBoxRemark = emptyBoxRemark,
        amountHandling = amountHandling,
        amountRemark = amountRemark,
        returnRefund = returnRefund?.let {
            // A stored return must carry a weight; requireNotNull throws IllegalArgumentException
            // if it is null.
            PendingPaymentReturnRefund(
                returnWeightKg = requireNotNull(it.returnWeightKg),
                returnedEmptyBoxes = it.returnedEmptyBoxes,
                deductionAmount = it.deductionAmount
            )
        },
        breakage = breakage?.let {
            PendingPaymentBreakage(
                deductionAmount = it.deductionAmount,
                reason = it.reason
            )
        }
    )

private fun StorePageView.confirmCollectionLedgerRecording(item: StorePendingCollectionData) {
    // The amount uses toPlainString so it never shows in exponent form; the save runs only on
    // confirm and reuses the ledger success and failure messages.
    actionDialog.showMessage(
        ActionMessageDialogConfig(
            type = MessageType.WARNING,
            message = context.getString(R.string.delivery_payment_record_ledger_confirm, item.customerName, item.paymentAmount.toPlainString()),
            buttonSet = DialogButtonSet.CANCEL_CONFIRM,
            onConfirm = {
                runCollectionMutation(
                    failureMessage = R.string.delivery_payment_record_ledger_failed,
                    successMessage = R.string.delivery_payment_record_ledger_success
                ) { recordCollectionLedger(item) }
            }
        )
    )
}

private fun StorePageView.showCollectionPayment(item: StorePendingCollectionData) {
    // Returns at once while another collection job is running, so two loads cannot overlap.
    if (pendingCollectionMutationJob?.isActive == true) return
    networkDialog.show()
    pendingCollectionMutationJob = scope.launch {
        try {
            val app = context.applicationContext as ZendaLiaApplication
            val container = app.appContainer
            // A missing verified session throws here and falls through to the generic
            // download-failed message.
            val session = requireNotNull(container.sessionRepository.loadVerifiedSession())
            // The verified session must still belong to the store shown on this page.
            check(session.activeStoreId == activeStoreId)
            val payment = storeBusinessRepository.collectionPaymentContext(item)
            // Text methods have no QR image; the early return still runs the finally block, which
            // clears the guard and the progress dialog.
            if (payment.methodType == "TEXT") {
                paymentPreviewSheet.showText(
                    methodName = payment.methodName,
                    information = payment.information
                )
                return@launch
            }
            // Every non-text method must have a QR; a null one throws and shows the generic
            // failure message.
            val qrImage = requireNotNull(payment.qr).image()
            // preparePaymentQr reports success as a Boolean; false turns into an
            // IllegalStateException and the download-failed message.
            check(
                container.viewedImageRepository.preparePaymentQr(
                    accountId = session.userId,
                    storeId = activeStoreId,
                    image = qrImage
                )
            )
            // If the page left the window during the network calls, the sheet is not shown.
            if (!isAttachedToWindow) return@launch
            paymentPreviewSheet.showQrCode(
                payment.methodName,
                qrImage.url
            ) { onFlashMessage(R.string.payment_snapshot_download_failed, MessageType.WARNING) }
        } catch (cancellation: CancellationException) {
            // Rethrown so that cancelling the scope stops the coroutine and is not reported as a
            // failed load.
            throw cancellation
        } catch (error: Exception) {
            // An unavailable QR and an API error each get their own message; any other error,
            // including the require and check failures above, shows download-failed.
            onFlashMessage(
                when (error) {
                    is PaymentQrUnavailableException -> R.string.payment_snapshot_unavailable
                    is ApiException -> R.string.delivery_adjustment_stale
                    else -> R.string.payment_snapshot_download_failed
                },
                MessageType.WARNING
            )
        } finally {
            // Cleared before the dialog closes, so the next action can start.
            pendingCollectionMutationJob = null
            networkDialog.dismiss()
        }
    }
}

private fun StorePageView.showCollectionPaymentMethod(item: StorePendingCollectionData) {
    if (pendingCollectionMutationJob?.isActive == true) return
    networkDialog.show()
    pendingCollectionMutationJob = scope.launch {
        try {
            val app = context.applicationContext as ZendaLiaApplication
            val container = app.appContainer
            val session = requireNotNull(container.sessionRepository.loadVerifiedSession())
            // The verified session must still belong to the store shown on this page.
            check(session.activeStoreId == activeStoreId)
            val coordinator = container.paymentQrPreparation
            // The prepare hook is registered before the sheet opens, so choosing a method can
            // prepare its QR through the shared coordinator.
            paymentMethodSelectionSheet.setOnPrepare { coordinator.prepare(it) }
            // Loads the account, store and current configuration into the coordinator; its state
            // is read right after, so this call must come first.
            coordinator.accept(
                accountId = session.userId,
                storeId = activeStoreId,
                configuration = storePaymentConfigurationRepository.load()
            )
            val methods = availablePendingCollectionPaymentMethods(
                sourceType = item.sourceType,
                methods = coordinator.state.value.methods
            )
            // When no methods are left, for example a customer delivery whose only option is cash,
            // a warning is shown instead of the sheet.
            if (methods.isEmpty()) {
                onFlashMessage(R.string.delivery_payment_method_change_unavailable, MessageType.WARNING)
            } else {
                paymentMethodSelectionSheet.showSheet(
                    currentMethod = item.paymentMethodKey,
                    currentLabel = item.paymentMethodName,
                    options = methods
                ) { method ->
                    runCollectionMutation(
                        failureMessage = R.string.delivery_payment_method_change_failed,
                        successMessage = R.string.delivery_payment_method_change_success,
                        finish = { paymentMethodSelectionSheet.finishSubmission(it) }
                    ) {
                        // Runs inside runCollectionMutation; finishSubmission receives true or
                        // false so the sheet can end its submit indicator.
                        changeCollectionPaymentMethod(coordinator, method, item)
                    }
                }
            }
            // Launched apart from pendingCollectionMutationJob, so refreshing the options does not
            // block other collection actions.
            scope.launch {
                collectPaymentPreparationState(coordinator, session, item)
            }
        } catch (cancellation: CancellationException) {
            // Rethrown so cancellation is not logged or shown as an error.
            throw cancellation
        } catch (error: Exception) {
            Log.e("StorePageView", "Unable to load collection payment methods", error)
            onFlashMessage(R.string.delivery_payment_method_change_failed, MessageType.ERROR)
        } finally {
            pendingCollectionMutationJob = null
            networkDialog.dismiss()
        }
    }
}

private fun StorePageView.showCollectionDeposit(item: StorePendingCollectionData) {
    // Opens without the job guard or any network call; the field is prefilled from the existing
    // deposit with trailing zeros stripped, so 50.00 shows as "50", and a null deposit gives an
    // empty field.
    pendingCollectionDepositSheet.showSheet(
        config = HalfHeightInputSheetConfig(
            titleRes = R.string.delivery_payment_add_deposit,
            fieldLabelRes = R.string.delivery_deposit_amount,
            fieldHintRes = R.string.delivery_deposit_amount_hint,
            fieldUnitRes = R.string.customer_edit_money_unit,
            fieldHelpRes = R.string.delivery_deposit_help,
            initialValue = item.depositAmount?.stripTrailingZeros()?.toPlainString().orEmpty(),
            maxLength = 12,
            validate = { value ->
                R.string.delivery_deposit_invalid.takeUnless { isValidDeliveryDepositInput(value) }
            }
        ),
        onSubmit = { amount ->
            runCollectionMutation(
                failureMessage = R.string.delivery_deposit_failed,
                successMessage = R.string.delivery_deposit_success
            ) {
                // Only input that isValidDeliveryDepositInput accepts can be submitted, and the
                // save goes through runCollectionMutation.
                addCollectionDeposit(item, amount)
            }
        }
    )
}

private fun StorePageView.showCollectionDepositDeduction(item: StorePendingCollectionData) {
    if (pendingCollectionMutationJob?.isActive == true) return
    networkDialog.show()
    pendingCollectionMutationJob = scope.launch {
        try {
            // The customer is loaded fresh so the deduction limit uses the current deposit
            // balance, not one cached in the row.
            val customer = customerRepository.customer(item.customerId)
            val depositBalance = customer.summary.depositBalance
            // At most the smaller of the deposit balance and the amount still owed can be deducted.
            val maxDeduction = when {
                // A zero or negative balance ends the coroutine with a warning; the finally block
                // still clears the guard.
                depositBalance.signum() <= 0 -> {
                    onFlashMessage(R.string.delivery_deposit_deduction_empty, MessageType.WARNING)
                    return@launch
                }
                else -> depositBalance.min(item.paymentAmount)
            }
            // Example: a balance of 80 with 120 owed gives a limit of 80; a balance of 200 with 0
            // owed gives 0, which is reported as nothing left to collect.
            if (maxDeduction.signum() <= 0) {
                onFlashMessage(R.string.delivery_deposit_deduction_receivable_empty, MessageType.WARNING)
                return@launch
            }
            // Input is checked against maxDeduction, and the help text shows both the balance and
            // the limit as plain numbers.
            pendingCollectionDepositSheet.showSheet(
                config = HalfHeightInputSheetConfig(
                    titleRes = R.string.delivery_payment_deduct_deposit,
                    fieldLabelRes = R.string.delivery_deposit_deduction_amount,
                    fieldHintRes = R.string.delivery_deposit_deduction_hint,
                    fieldUnitRes = R.string.customer_edit_money_unit,
                    fieldHelpRes = R.string.delivery_deposit_deduction_invalid,
                    initialValue = "",
                    maxLength = 12,
                    validate = { value ->
                        R.string.delivery_deposit_deduction_invalid
                            .takeUnless { isValidDeliveryDepositDeductionInput(value, maxDeduction) }
                    },
                    fieldHelpText = context.getString(
                        R.string.delivery_deposit_deduction_help,
                        depositBalance.stripTrailingZeros().toPlainString(),
                        maxDeduction.stripTrailingZeros().toPlainString()
                    )
                ),
                onSubmit = { amount ->
                    runCollectionMutation(
                        failureMessage = R.string.delivery_deposit_deduction_failed,
                        successMessage = R.string.delivery_deposit_deduction_success
                    ) {
                        // The customer summary loaded when the sheet opened is sent with the
                        // deduction.
                        deductCollectionDeposit(item, customer.summary, amount)
                    }
                }
            )
        } catch (cancellation: CancellationException) {
            // Rethrown so cancellation is not reported as a failed deposit load.
            throw cancellation
        } catch (error: Exception) {
            Log.e("StorePageView", "Unable to load collection deposit for deduction", error)
            onFlashMessage(R.string.delivery_deposit_deduction_failed, MessageType.ERROR)
        } finally {
            pendingCollectionMutationJob = null
            networkDialog.dismiss()
        }
    }
}

private fun StorePageView.confirmCollectionPayment(item: StorePendingCollectionData) {
    if (pendingCollectionMutationJob?.isActive == true) return
    // The creation time is shown as 24-hour HH:mm in the device's time zone; for example a time of
    // 14:05 local shows as "14:05".
    val collectionTime = DateTimeFormatter.ofPattern("HH:mm")
        .format(Instant.ofEpochMilli(item.createdAtEpochMillis).atZone(ZoneId.systemDefault()))
    // sourceKey is used as both customerId and taskKey, and the card is a store collection, so
    // recording a payment is always allowed on it.
    val card = DeliveryCollectionCard(
        customerId = item.sourceKey,
        customerName = item.customerName,
        deliveredBoxes = item.deliveredBoxes.toInt(),
        returnedEmptyBoxes = item.returnedEmptyBoxes.toInt(),
        amount = item.paymentAmount,
        deliveredAt = collectionTime,
        taskKey = item.sourceKey,
        version = item.version,
        isStoreCollection = true
    )
    // Unlike the other loaders, this one shows the progress dialog inside the launched coroutine.
    pendingCollectionMutationJob = scope.launch {
        networkDialog.show()
        try {
            val paymentConfiguration = storePaymentConfigurationRepository.load()
            val receiptOptions = paymentConfiguration.receiptOptions()
            // The record-order option is shown only for DELIVERY_COLLECTION items; the method
            // order comes from the STORE settings of the loaded configuration.
            collectionMethodSheet.showStoreSheet(
                card = card,
                anchorView = pendingCollectionSheet.window,
                showsRecordOrder = item.sourceType == "DELIVERY_COLLECTION",
                paymentMethodOrder = paymentConfiguration.menuOrder("STORE"),
                receiptOptions = receiptOptions,
                onSelect = { selection ->
                    val method = selection.method
                    val ledgerRecording = method == DeliveryCollectionMethod.LEDGER
                    runCollectionMutation(
                        failureMessage = if (ledgerRecording) {
                            // A LEDGER selection uses the ledger messages; every other method uses
                            // the settle messages.
                            R.string.delivery_payment_record_ledger_failed
                        } else {
                            R.string.customer_delivery_payment_failed
                        },
                        successMessage = if (ledgerRecording) {
                            R.string.delivery_payment_record_ledger_success
                        } else {
                            R.string.customer_delivery_payment_settled
                        }
                    ) {
                        // The same settle call handles both cases, with recordsLedger set from the
                        // chosen method.
                        confirmCollectionPayment(
                            ledger = ledgerRecording,
                            item = item,
                            method = method,
                            choice = selection
                        )
                    }
                }
            )
        } catch (cancellation: CancellationException) {
            // Rethrown so cancellation is not shown as a configuration load failure.
            throw cancellation
        } catch (error: Exception) {
            // Only loading the configuration or opening the sheet can fail here; failures of the
            // selection itself are handled by runCollectionMutation.
            onFlashMessage(R.string.payment_management_load_failed, MessageType.WARNING)
        } finally {
            pendingCollectionMutationJob = null
            networkDialog.dismiss()
        }
    }
}

private fun StorePageView.submitCollectionAdjustment(
    item: StorePendingCollectionData,
    draft: CustomerDeliveryAdjustmentDraft
) {
    // finish tells the adjustment sheet whether the save succeeded, so it can close or stay open
    // for a retry.
    runCollectionMutation(
        failureMessage = R.string.delivery_adjustment_failed,
        successMessage = R.string.delivery_adjustment_success,
        finish = { pendingCollectionAdjustmentSheet.finishSubmission(it) }
    ) {
        when (draft.type) {
            // A return-refund draft must carry a weight; a null weight throws here and is reported
            // through the failure path.
            CustomerDeliveryAdjustmentType.RETURN_REFUND -> storeBusinessRepository.addPendingCollectionReturnRefund(
                item = item,
                returnWeightKg = requireNotNull(draft.returnWeightKg),
                returnedEmptyBoxes = draft.returnedEmptyBoxes,
                deductionAmount = draft.deductionAmount
            )
            CustomerDeliveryAdjustmentType.BREAKAGE -> storeBusinessRepository.addPendingCollectionBreakage(
                item = item,
                deductionAmount = draft.deductionAmount,
                reason = draft.reason
            )
        }
    }
}

/**
 * Runs one write and then reloads the list. finish gets true when the write was saved, even if the
 * reload failed, and false when the write was rejected or threw.
 */
private fun StorePageView.runCollectionMutation(
    failureMessage: Int,
    successMessage: Int,
    finish: (Boolean) -> Unit = {},
    mutation: suspend () -> Unit
) {
    // Without permission the caller is still told false, so its submit indicator can end.
    if (!canManagePayments) {
        finish(false)
        return
    }
    // When another job is active this returns without calling finish, so the caller gets no result
    // for this attempt.
    if (pendingCollectionMutationJob?.isActive == true) return
    networkDialog.show()
    pendingCollectionMutationJob = scope.launch {
        try {
            // Three outcomes: saved and reloaded, saved but the reload failed, or rejected, which
            // is rethrown into the error path below.
            when (val result = performStoreCollectionMutation(
                mutation = mutation,
                reload = { loadPendingCollectionsForActiveStore() }
            )) {
                is StoreCollectionMutationResult.Refreshed -> {
                    // The new list replaces the cached one before the count and the sheet read it,
                    // so both show the same size.
                    pendingCollections = result.value
                    dashboardContent.setPendingCollectionCount(pendingCollections.size)
                    pendingCollectionSheet.updateCollections(pendingCollections)
                    finish(true)
                    onPendingCollectionChanged()
                    onFlashMessage(successMessage, MessageType.TIP)
                }
                is StoreCollectionMutationResult.SavedRefreshFailed -> {
                    // The write is kept, so finish gets true, but the list sheet is closed and the
                    // home page invalidated instead of showing stale rows.
                    Log.e("StorePageView", "Collection saved but refresh failed", result.error)
                    finish(true)
                    pendingCollectionSheet.dismiss()
                    invalidateHomePage()
                    onPendingCollectionChanged()
                    onFlashMessage(
                        R.string.store_pending_collection_saved_refresh_failed,
                        MessageType.WARNING
                    )
                }
                is StoreCollectionMutationResult.Rejected -> throw result.error
            }
        } catch (cancellation: CancellationException) {
            // Rethrown so cancellation skips the error messages and finish(false).
            throw cancellation
        } catch (error: Exception) {
            Log.e("StorePageView", "Unable to mutate pending collection", error)
            finish(false)
            // Server codes meaning the collection was changed or settled elsewhere; a non-API
            // error gives a null code, which is in neither set.
            val changedCollection = (error as? ApiException)?.code in setOf(
                "CUSTOMER_DELIVERY_TASK_VERSION_CONFLICT",
                "DELIVERY_PAYMENT_ALREADY_SETTLED",
                "CUSTOMER_VERSION_CONFLICT"
            )
            val staleConfiguration = (error as? ApiException)?.code in setOf(
                "PAYMENT_CONFIGURATION_VERSION_CONFLICT",
                "PAYMENT_METHOD_NOT_AVAILABLE"
            )
            // A stale payment configuration forces the shared payment preparation to reload.
            if (staleConfiguration) {
                val app = context.applicationContext as ZendaLiaApplication
                val coordinator = app.appContainer.paymentQrPreparation
                // force makes the shared preparation reload for the account it already
                // holds and this store.
                coordinator.refresh(coordinator.state.value.accountId, activeStoreId, force = true)
            }
            // The reload is tried only for changed-collection errors, because && stops before
            // refreshChangedCollection otherwise.
            val refreshed = changedCollection && refreshChangedCollection()
            // Example: PAYMENT_METHOD_NOT_AVAILABLE gives the recheck warning;
            // CUSTOMER_VERSION_CONFLICT gives the refreshed warning if the reload worked and the
            // stale warning if not; any other error gives failureMessage as an ERROR.
            onFlashMessage(
                when {
                    staleConfiguration -> R.string.payment_configuration_recheck
                    refreshed -> R.string.store_pending_collection_changed_refreshed
                    changedCollection -> R.string.delivery_adjustment_stale
                    else -> failureMessage
                },
                if (changedCollection || staleConfiguration) MessageType.WARNING else MessageType.ERROR
            )
        } finally {
            // Cleared in finally on every path, so a failed write never leaves later actions
            // blocked.
            pendingCollectionMutationJob = null
            networkDialog.dismiss()
        }
    }
}

private suspend fun StorePageView.refreshChangedCollection(): Boolean {
    // Open sheets may hold drafts built on the old row, so they are closed before the list is
    // reloaded.
    pendingCollectionAdjustmentSheet.dismiss()
    paymentMethodSelectionSheet.dismiss()
    return try {
        pendingCollections = storeBusinessRepository.loadPendingCollections(activeStoreId)
        dashboardContent.setPendingCollectionCount(pendingCollections.size)
        pendingCollectionSheet.updateCollections(pendingCollections)
        onPendingCollectionChanged()
        true
    } catch (cancellation: CancellationException) {
        // Rethrown so cancellation is not counted as a failed reload.
        throw cancellation
    } catch (error: Exception) {
        Log.e("StorePageView", "Unable to refresh changed collection", error)
        // On failure the list sheet is closed as well, since its rows may be stale; false makes
        // the caller show the stale message.
        pendingCollectionSheet.dismiss()
        false
    }
}

/*
 * Collects the preparation coordinator's state flow with a collector built from this view, session
 * and item, suspending until that collection ends.
 */
internal suspend fun StorePageView.collectPaymentPreparationState(
    preparation: PaymentQrPreparationCoordinator,
    session: SessionSnapshot,
    item: StorePendingCollectionData
) {
    preparation.state.collect(paymentMethodCollector(session, item))
}
