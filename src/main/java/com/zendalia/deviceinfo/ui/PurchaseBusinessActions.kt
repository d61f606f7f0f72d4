/*
 * Routes the purchase page's pending-customer and pending-payment actions to dialogs, bottom
 * sheets and repository calls, all as extensions on PurchasePageView so they share its state. Each
 * long-running flow stores its coroutine in one of the view's job fields (paymentMethodChangeJob,
 * paymentCancellationJob, customerPaymentJob) and returns early while that field is set, so a
 * second tap cannot start a parallel request. Payment flows also go through paymentInterlock,
 * which must be acquired before work starts and be active when a sheet callback submits. A
 * successful write calls onCustomerTaskSnapshotInvalidated and then refreshPurchaseCustomers.
 * Failures rethrow CancellationException, offer an ApiException to handleTerminalApiFailure first,
 * and otherwise show a flash message.
 */
package com.zendalia.deviceinfo.ui

import android.util.Log
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.PurchaseEmptyBoxReleaseBoxesChangeInput
import com.zendalia.deviceinfo.data.PurchaseEmptyBoxReleaseInput
import com.zendalia.deviceinfo.data.PurchasePrepaymentMethodChangeInput
import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.data.changePurchaseReceiptPendingPaymentMethod
import com.zendalia.deviceinfo.data.confirmPurchaseReceiptCash
import com.zendalia.deviceinfo.data.network.ApiException
import java.math.BigDecimal
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal const val PURCHASE_PAGE_CUSTOMER_VERSION_CONFLICT = "CUSTOMER_VERSION_CONFLICT"
internal const val PURCHASE_PAGE_PREVIEW_CUSTOMER_PREFIX = "preview-"
/**
 * Tag used by every Log.e call in these actions.
 */
internal const val PURCHASE_PAGE_LOG_TAG = "PurchasePage"
internal const val PURCHASE_PAGE_TWO_CARD_THRESHOLD = 2
internal const val PURCHASE_PAGE_MAIN_MENU_OBSTRUCTION_HEIGHT_DP = 84
internal const val PURCHASE_PAGE_RETURN_BUTTON_CONTENT_GAP_DP = 16
internal const val PURCHASE_PAGE_SCROLL_TOP_BUTTON_BOTTOM_MARGIN_DP = 96
internal const val PURCHASE_PAGE_SCROLL_TOP_BUTTON_HEIGHT_DP = 42
internal const val PURCHASE_PAGE_SCROLL_TOP_BUTTON_ELEVATION_DP = 8
internal const val PURCHASE_PAGE_SCROLL_TOP_BUTTON_CORNER_RADIUS_DP = 21
internal const val PURCHASE_PAGE_STICKY_HEADER_ELEVATION_DP = 8
internal const val PURCHASE_PAGE_MINIMUM_HORIZONTAL_SWIPE_DISTANCE_DP = 56
internal const val PURCHASE_PAGE_HORIZONTAL_DIRECTION_RATIO = 1.25f
internal const val PURCHASE_PAGE_REFRESH_FEEDBACK_DURATION_MS = 650L
internal const val PURCHASE_PAGE_REFRESH_TIME_PATTERN = "HH:mm:ss"

internal val PURCHASE_PAGE_RECEIPT_CONFLICT_CODES: Set<String> = setOf(
    "TASK_VERSION_CONFLICT",
    "PURCHASE_RECEIPT_PRICE_CONFLICT",
    "PURCHASE_RECEIPT_CAPACITY_EXCEEDED",
    "TASK_STATE_CONFLICT",
)

internal val PURCHASE_PAGE_COMPLETED_TIME_FORMAT: DateTimeFormatter =
    DateTimeFormatter.ofPattern("HH:mm")

/**
 * Dispatches one pending-payment action. Deposit, modification, confirm, view and cancel actions
 * hand off at once and return. Only CHANGE_PAYMENT_METHOD reaches the coroutine below, which loads
 * the customer detail, builds the selectable methods and opens the selection sheet. Any other
 * action value falls through the final check and does nothing.
 */
internal fun PurchasePageView.handlePendingPaymentAction(
    action: PurchasePendingPaymentCustomerAction,
    customer: PurchasePendingPaymentCustomer
) {
    if (
        action == PurchasePendingPaymentCustomerAction.ADD_DEPOSIT ||
        action == PurchasePendingPaymentCustomerAction.DEDUCT_DEPOSIT
    ) {
        // One deposit screen serves both deposit actions; the flag is true only for
        // DEDUCT_DEPOSIT.
        showPurchaseReceiptDeposit(
            customer = customer,
            deduct = action == PurchasePendingPaymentCustomerAction.DEDUCT_DEPOSIT,
        )
        return
    }
    if (
        action == PurchasePendingPaymentCustomerAction.MODIFY_RETURNED ||
        action == PurchasePendingPaymentCustomerAction.MODIFY_PAYMENT
    ) {
        showPurchaseReceiptModification(customer)
        return
    }
    if (action == PurchasePendingPaymentCustomerAction.CONFIRM_PAYMENT) {
        // Only cash paid by someone other than the store can be confirmed from here. For example,
        // CASH with payer STORE, or any non-cash method, only shows the confirm-pending tip.
        if (customer.paymentMethodCode == "CASH" && customer.prepaymentPayer != "STORE") {
            confirmCashPurchasePayment(customer)
        } else {
            onFlashMessage(R.string.purchase_pending_payment_confirm_pending, MessageType.TIP)
        }
        return
    }
    if (action == PurchasePendingPaymentCustomerAction.VIEW_PAYMENT) {
        PurchasePendingPaymentActionHandler(context, onFlashMessage).handle(action, customer)
        return
    }
    if (action == PurchasePendingPaymentCustomerAction.CANCEL_PAYMENT) {
        confirmPurchasePrepaymentCancellation(customer)
        return
    }
    if (action != PurchasePendingPaymentCustomerAction.CHANGE_PAYMENT_METHOD) return
    // A non-null job means a method change is already loading, so repeated taps are ignored.
    if (paymentMethodChangeJob != null) return
    // Identifiers that are missing or stale cannot be sent to the server. A receipt payment also
    // needs a paymentVersion of at least 1, so a version of 0 forces a list refresh instead of a
    // request.
    if (
        customer.releaseId.isBlank() ||
        customer.taskKey.isBlank() ||
        (customer.isReceiptPayment && customer.paymentVersion < 1)
    ) {
        refreshPurchaseCustomers()
        onFlashMessage(R.string.purchase_payment_method_change_refresh, MessageType.WARNING)
        return
    }

    paymentMethodChangeJob = scope.launch {
        // When the interlock cannot be taken, the job field is cleared here because the
        // try/finally below is never entered.
        if (!paymentInterlock.acquire()) {
            paymentMethodChangeJob = null
            return@launch
        }
        try {
            val detail = loadPurchaseCustomerDetail(customer.customerId)
            // A non-purchase customer makes require throw IllegalArgumentException. The generic
            // catch below turns that into the change-failed message.
            require(detail.summary.customerType == "PURCHASE")
            val options = buildPurchasePaymentMethodOptions(
                context = context,
                customer = detail,
            )
            // Only used to see whether any method other than the current one exists. The sheet
            // still receives the full list and does not force a different selection.
            val replacementOptions = options.filter { it.key != customer.paymentMethodCode }
            if (replacementOptions.isEmpty()) {
                onFlashMessage(R.string.purchase_payment_method_change_unavailable, MessageType.WARNING)
            } else {
                paymentMethodSelectionSheet.showSheet(
                    currentMethod = customer.paymentMethodCode,
                    currentLabel = customer.paymentMethod,
                    options = options,
                    titleRes = R.string.purchase_payment_method_change_title,
                    accessibilityRes = R.string.purchase_payment_method_change_accessibility_title,
                    requireSelectionChange = false,
                ) { option ->
                    if (!paymentInterlock.requireActive()) return@showSheet
                    // Receipt payments switch to cash through a confirmation endpoint. Other
                    // methods use the receipt change call. Prepayments go through
                    // onChangePendingPaymentMethod keyed by the task key as operation id.
                    if (customer.isReceiptPayment) {
                        if (option.key == "CASH") {
                            confirmReceiptCashMethod(customer)
                        } else {
                            changeReceiptPaymentMethod(customer, option.key)
                        }
                    } else {
                        onChangePendingPaymentMethod(
                            PurchasePrepaymentMethodChangeInput(
                                taskKey = customer.taskKey,
                                releaseId = customer.releaseId,
                                prepaymentMethod = option.key,
                            ),
                        ) { success ->
                            paymentMethodSelectionSheet.finishSubmission(success)
                            if (success) {
                                paymentInterlock.release()
                                refreshPurchaseCustomers()
                            }
                        }
                    }
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.e(PURCHASE_PAGE_LOG_TAG, "Unable to load available purchase payment methods", error)
            // Terminal API failures are handled by handleTerminalApiFailure. Every other error,
            // including non-API ones, gets the generic failure message.
            if (error !is ApiException || !handleTerminalApiFailure(error)) {
                onFlashMessage(R.string.purchase_payment_method_change_failed, MessageType.ERROR)
            }
        } finally {
            paymentMethodChangeJob = null
            // While the sheet is open the interlock stays held, so its callback's requireActive
            // check can pass. It is released here only when loading failed or no sheet was shown.
            if (!paymentMethodSelectionSheet.isShowing) paymentInterlock.release()
        }
    }
}

/**
 * Submits a receipt payment method change chosen in the selection sheet. It uses the customer's
 * paymentVersion for optimistic concurrency. Both success and failure close the sheet's submission
 * state before anything else runs.
 */
internal fun PurchasePageView.changeReceiptPaymentMethod(
    customer: PurchasePendingPaymentCustomer,
    newMethod: String,
) {
    // This checks isActive rather than non-null, so a finished job that has not yet cleared the
    // field does not block a new submission.
    if (paymentMethodChangeJob?.isActive == true) return
    if (!paymentInterlock.requireActive()) return
    paymentMethodChangeJob = scope.launch {
        try {
            customerRepository.changePurchaseReceiptPendingPaymentMethod(
                receiptKey = customer.releaseId,
                paymentVersion = customer.paymentVersion,
                newMethod = newMethod,
            )
            paymentMethodSelectionSheet.finishSubmission(success = true)
            paymentInterlock.release()
            onCustomerTaskSnapshotInvalidated()
            refreshPurchaseCustomers()
            onFlashMessage(R.string.purchase_payment_method_change_success, MessageType.TIP)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            paymentMethodSelectionSheet.finishSubmission(success = false)
            Log.e(PURCHASE_PAGE_LOG_TAG, "Unable to change purchase receipt payment method", error)
            // After a terminal failure has been handled, no extra message or refresh is shown.
            if (error is ApiException && handleTerminalApiFailure(error)) return@launch
            // These two codes mean the pending payment changed or vanished on the server, so the
            // sheet is closed and the list reloaded.
            val refresh = error is ApiException && error.code in setOf(
                "STORE_PENDING_PAYMENT_CHANGED",
                "STORE_PENDING_PAYMENT_NOT_FOUND",
            )
            if (refresh) {
                paymentMethodSelectionSheet.dismiss()
                refreshPurchaseCustomers()
            }
            // The first matching branch wins. A refresh code always shows the refresh message,
            // even if another code check would also match.
            val message = when {
                refresh -> R.string.purchase_payment_method_change_refresh
                error is ApiException && error.code == "CUSTOMER_PAYMENT_METHOD_INVALID" ->
                    R.string.purchase_payment_method_change_unavailable
                error is ApiException && error.code == "PURCHASE_CARRIED_CASH_INSUFFICIENT" ->
                    R.string.receipt_cash_change_insufficient
                else -> R.string.purchase_payment_method_change_failed
            }
            onFlashMessage(message, MessageType.WARNING)
        } finally {
            paymentMethodChangeJob = null
        }
    }
}

/**
 * Asks for confirmation before cash is marked as received. It shares paymentCancellationJob with
 * cancellation, so a running cancellation also blocks this dialog.
 */
internal fun PurchasePageView.confirmCashPurchasePayment(customer: PurchasePendingPaymentCustomer) {
    if (paymentCancellationJob?.isActive == true || actionDialog.isShowing) return
    actionDialog.showMessage(
        ActionMessageDialogConfig(
            type = MessageType.WARNING,
            message = context.getString(
                R.string.purchase_cash_payment_confirm,
                customer.customerName,
                customer.prepaymentAmount.toPurchaseMoneyText(),
            ),
            buttonSet = DialogButtonSet.CANCEL_CONFIRM,
            onConfirm = { submitCashPurchasePayment(customer) },
        ),
    )
}

/**
 * Records the cash payment after the user confirms. The interlock is taken inside the coroutine
 * and always released in finally.
 */
private fun PurchasePageView.submitCashPurchasePayment(customer: PurchasePendingPaymentCustomer) {
    if (paymentCancellationJob?.isActive == true) return
    paymentCancellationJob = scope.launch {
        if (!paymentInterlock.acquire()) {
            paymentCancellationJob = null
            return@launch
        }
        try {
            // Receipt payments are versioned by paymentVersion, prepayments by the task version.
            if (customer.isReceiptPayment) {
                customerRepository.confirmPurchaseReceiptCash(
                    receiptKey = customer.releaseId,
                    taskKey = customer.taskKey,
                    paymentVersion = customer.paymentVersion,
                )
            } else {
                customerRepository.confirmPurchaseCashPrepayment(
                    releaseId = customer.releaseId,
                    taskKey = customer.taskKey,
                    taskVersion = customer.taskVersion,
                )
            }
            onCustomerTaskSnapshotInvalidated()
            refreshPurchaseCustomers()
            onFlashMessage(R.string.purchase_cash_payment_confirmed, MessageType.TIP)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.e(
                PURCHASE_PAGE_LOG_TAG,
                "Unable to confirm cash purchase payment",
                error,
            )
            // The list is reloaded on every failure, before the terminal-failure check, so stale
            // rows are replaced even when handleTerminalApiFailure consumes the error.
            refreshPurchaseCustomers()
            if (error is ApiException && handleTerminalApiFailure(error)) return@launch
            onFlashMessage(R.string.purchase_cash_payment_confirm_failed, MessageType.WARNING)
        } finally {
            paymentCancellationJob = null
            paymentInterlock.release()
        }
    }
}

/**
 * Opens the cancel-prepayment confirmation only when cancellation can still succeed. Once the
 * payment information has been viewed, or when the identifiers or the task version (below 1) are
 * unusable, it warns and reloads instead.
 */
internal fun PurchasePageView.confirmPurchasePrepaymentCancellation(
    customer: PurchasePendingPaymentCustomer,
) {
    if (customer.paymentInformationViewed) {
        onFlashMessage(R.string.purchase_payment_information_viewed, MessageType.WARNING)
        refreshPurchaseCustomers()
        return
    }
    if (customer.releaseId.isBlank() || customer.taskKey.isBlank() || customer.taskVersion < 1L) {
        refreshPurchaseCustomers()
        onFlashMessage(R.string.purchase_payment_method_change_refresh, MessageType.WARNING)
        return
    }
    actionDialog.showMessage(
        ActionMessageDialogConfig(
            type = MessageType.WARNING,
            message = context.getString(
                R.string.store_pending_payment_cancel_confirm,
                customer.customerName,
                customer.prepaymentAmount.toPurchaseMoneyText(),
            ),
            buttonSet = DialogButtonSet.CANCEL_CONFIRM,
            onConfirm = { cancelPurchasePrepayment(customer) },
        ),
    )
}

/**
 * Cancels a prepayment with the task version for concurrency. It shares paymentCancellationJob
 * with cash confirmation, so only one of the two runs at a time.
 */
internal fun PurchasePageView.cancelPurchasePrepayment(customer: PurchasePendingPaymentCustomer) {
    if (paymentCancellationJob?.isActive == true) return
    paymentCancellationJob = scope.launch {
        try {
            customerRepository.cancelPurchasePrepayment(
                releaseId = customer.releaseId,
                taskKey = customer.taskKey,
                taskVersion = customer.taskVersion,
            )
            onCustomerTaskSnapshotInvalidated()
            refreshPurchaseCustomers()
            onFlashMessage(R.string.store_pending_payment_cancel_success, MessageType.TIP)
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiException) {
            Log.e(
                PURCHASE_PAGE_LOG_TAG,
                "Unable to cancel purchase prepayment: ${error.code}",
                error,
            )
            if (!handleTerminalApiFailure(error)) {
                // STORE_PAYMENT_ALREADY_VIEWED gets the same message as the local viewed check in
                // confirmPurchasePrepaymentCancellation. Other non-terminal codes get the generic
                // failure.
                val message = if (error.code == "STORE_PAYMENT_ALREADY_VIEWED") {
                    R.string.purchase_payment_information_viewed
                } else {
                    R.string.store_pending_payment_cancel_failed
                }
                onFlashMessage(message, MessageType.WARNING)
            }
            // API failures always reload the list, even after terminal handling. Non-API failures
            // do not.
            refreshPurchaseCustomers()
        } catch (error: Exception) {
            Log.e(PURCHASE_PAGE_LOG_TAG, "Unable to cancel purchase prepayment", error)
            onFlashMessage(R.string.store_pending_payment_cancel_failed, MessageType.ERROR)
        } finally {
            paymentCancellationJob = null
        }
    }
}

/**
 * Maps each pending-customer action to its handler. Moves use direction -1 for up and +1 for down.
 */
internal fun PurchasePageView.handleCustomerAction(
    action: PurchasePendingCustomerAction,
    customer: PurchasePendingCustomer
) {
    when (action) {
        PurchasePendingCustomerAction.MOVE_UP -> moveCustomer(customer, -1)
        PurchasePendingCustomerAction.MOVE_DOWN -> moveCustomer(customer, 1)
        PurchasePendingCustomerAction.PRIORITIZE_RECEIPT -> {
            prioritizePendingReceipt(customer.releaseId)
        }
        PurchasePendingCustomerAction.CANCEL_DELIVERY -> confirmCancelCustomer(customer)
        PurchasePendingCustomerAction.NAVIGATE -> openCustomerNavigation(customer)
        PurchasePendingCustomerAction.LOCATE -> confirmCustomerLocationUpdate(customer)
        PurchasePendingCustomerAction.VIEW_DETAILS -> viewCustomerDetails(customer)
        PurchasePendingCustomerAction.RELEASE_EMPTY_BOXES -> showEmptyBoxRelease(customer)
        PurchasePendingCustomerAction.RECEIVE_GOODS -> showPurchaseReceipt(customer)
        PurchasePendingCustomerAction.MODIFY_RELEASED_EMPTY_BOXES -> {
            showReleasedEmptyBoxesChange(customer)
        }
    }
}

/**
 * Confirms the active account, store and running task before the released
 * empty boxes editor opens.
 */
internal fun PurchasePageView.showReleasedEmptyBoxesChange(
    customer: PurchasePendingCustomer,
) {
    // This task snapshot is captured before the coroutine starts and is compared again after
    // bootstrap.
    val purchase = homeReads.runningTask()
    val releasedEmptyBoxes = customer.releasedEmptyBoxes

    // The editor needs a release, at least one released box, and a customer whose task key matches
    // the running task. A customer just updated by handleEmptyBoxReleaseCompleted has a blank
    // taskKey, so it lands here until the refresh replaces it.
    if (
        purchase == null ||
        customer.releaseId.isBlank() ||
        releasedEmptyBoxes == null ||
        releasedEmptyBoxes < 1 ||
        customer.taskKey != purchase.taskKey
    ) {
        onFlashMessage(R.string.purchase_receipt_refresh_required, MessageType.WARNING)
        refreshPurchaseCustomers()
        return
    }
    // customerPaymentJob also guards showEmptyBoxRelease, so only one of these editors can be
    // loading.
    if (customerPaymentJob != null) return

    customerPaymentJob = scope.launch {
        try {
            // Each require that fails throws IllegalArgumentException. The generic catch turns it
            // into the refresh-required message, so the sheet opens only if account, store,
            // attachment, task key and task version are all unchanged.
            val payload = customerRepository.api.bootstrap()
            require(payload.user.id == activeAccountId)
            require(payload.activeStore?.id == activeStoreId && isAttachedToWindow)
            val currentPurchase = homeReads.runningTask()
            require(currentPurchase?.taskKey == purchase.taskKey)
            val refreshedPurchase = homeReads.runningTask()
            require(refreshedPurchase?.version == purchase.version)

            releasedEmptyBoxesSheet.showSheet(
                customerName = customer.customerName,
                releasedEmptyBoxes = releasedEmptyBoxes,
                carriedEmptyBoxes = purchase.carriedEmptyBoxes,
                useBuiltInKeyboard = payload.personalCommonSettings
                    ?.validated()
                    ?.useBuiltInKeyboard
                    ?: true,
            ) { updatedEmptyBoxes ->
                onChangeReleasedEmptyBoxes(
                    PurchaseEmptyBoxReleaseBoxesChangeInput(
                        clientRequestId = UUID.randomUUID().toString(),
                        releaseId = customer.releaseId,
                        emptyBoxes = updatedEmptyBoxes,
                    ),
                ) { success ->
                    releasedEmptyBoxesSheet.finishSubmission(success)
                    // The list is reloaded whatever the result. Invalidating the snapshot and
                    // updating scroll effects happen only on success.
                    refreshPurchaseCustomers()
                    if (success) {
                        onCustomerTaskSnapshotInvalidated()
                        updateScrollEffects()
                    }
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.e(PURCHASE_PAGE_LOG_TAG, "Unable to open released boxes editor", error)
            onFlashMessage(R.string.purchase_receipt_refresh_required, MessageType.WARNING)
        } finally {
            customerPaymentJob = null
        }
    }
}

/**
 * Reorders locally and reports the outcome. For example, direction -1 with moved false means the
 * customer was already first, and direction 1 with moved false means already last.
 */
internal fun PurchasePageView.moveCustomer(customer: PurchasePendingCustomer, direction: Int) {
    val moved = purchaseListSection.movePendingCustomer(customer.customerId, direction)
    onFlashMessage(
        when {
            moved && direction < 0 -> R.string.purchase_customer_moved_up
            moved -> R.string.purchase_customer_moved_down
            direction < 0 -> R.string.purchase_customer_already_first
            else -> R.string.purchase_customer_already_last
        },
        MessageType.TIP,
    )
}

internal fun PurchasePageView.viewCustomerDetails(customer: PurchasePendingCustomer) {
    // Preview customers, whose id starts with the preview prefix, have no server record, so only a
    // tip is shown.
    if (customer.customerId.startsWith(PURCHASE_PAGE_PREVIEW_CUSTOMER_PREFIX)) {
        onFlashMessage(R.string.purchase_customer_preview_details, MessageType.TIP)
        return
    }
    onViewCustomerDetails(customer.customerId)
}

/**
 * Opens the empty-box release sheet after validating the customer type and today's purchase price.
 * Cash and boxes come from the running task captured before launch.
 */
internal fun PurchasePageView.showEmptyBoxRelease(customer: PurchasePendingCustomer) {
    if (customer.customerId.startsWith(PURCHASE_PAGE_PREVIEW_CUSTOMER_PREFIX)) {
        onFlashMessage(R.string.purchase_customer_preview_details, MessageType.TIP)
        return
    }
    val task = homeReads.runningTask()
    if (task == null) {
        onFlashMessage(R.string.warning_purchase_not_started, MessageType.WARNING)
        return
    }
    if (customerPaymentJob != null) return

    // An unparsable carried-cash string counts as zero. For example, an empty string or "abc"
    // becomes BigDecimal.ZERO.
    val carriedCash = task.carriedCashAmount.toBigDecimalOrNull() ?: BigDecimal.ZERO
    customerPaymentJob = scope.launch {
        try {
            val detail = loadPurchaseCustomerDetail(customer.customerId)
            if (detail.summary.customerType != "PURCHASE") {
                throw IllegalArgumentException("当前客户不是进货客户")
            }
            val purchasePrice = loadPurchasePrice()
            if (purchasePrice == null) {
                onFlashMessage(R.string.purchase_empty_box_release_price_missing, MessageType.WARNING)
                return@launch
            }
            // The price must be positive, and the price adjusted by this customer's fluctuation
            // may not go negative. For example, 3.50 with fluctuation -4.00 gives -0.50 and is
            // rejected, while -3.50 gives 0 and is accepted.
            if (
                purchasePrice <= BigDecimal.ZERO ||
                purchasePrice.add(detail.priceFluctuation) < BigDecimal.ZERO
            ) {
                onFlashMessage(R.string.purchase_empty_box_release_price_invalid, MessageType.WARNING)
                return@launch
            }
            // The detail is stored on the view before the account and store check. A failed check
            // throws, which leads to the generic load-failed message.
            emptyBoxCustomerDetail = detail
            val payload = customerRepository.api.bootstrap()
            require(payload.user.id == activeAccountId && payload.activeStore?.id == activeStoreId) {
                "账号或店铺已变化，请重新进入"
            }
            emptyBoxReleaseSheet.showEntry(
                customerId = customer.customerId,
                customerName = customer.customerName,
                availableEmptyBoxes = task.carriedEmptyBoxes,
                availableCash = carriedCash,
                purchasePrice = purchasePrice,
                customerPriceFluctuation = detail.priceFluctuation,
                defaultEmptyBoxes = customer.estimatedBoxes,
                paymentConfiguration = detail.toPrepaymentConfiguration(),
                onEditPaymentMethods = ReleaseCustomerPaymentEditor(this@showEmptyBoxRelease),
                onSubmit = { input ->
                    onSubmitEmptyBoxRelease(input) { success ->
                        emptyBoxReleaseSheet.finishSubmission(success)
                        if (success) {
                            // Only a successful submission updates the local list. A failed one
                            // just ends the sheet's submission state.
                            handleEmptyBoxReleaseCompleted(customer, input)
                        }
                    }
                },
                useBuiltInKeyboard = payload.personalCommonSettings?.validated()?.useBuiltInKeyboard ?: true,
                locationContext = operationLocationContext(detail, task.taskKey),
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiException) {
            Log.e(
                PURCHASE_PAGE_LOG_TAG,
                "Unable to load purchase customer payment methods: ${error.code}",
                error,
            )
            if (!handleTerminalApiFailure(error)) {
                onFlashMessage(R.string.customer_load_failed, MessageType.ERROR)
            }
        } catch (error: Exception) {
            Log.e(PURCHASE_PAGE_LOG_TAG, "Unable to load purchase customer payment methods", error)
            onFlashMessage(R.string.customer_load_failed, MessageType.ERROR)
        } finally {
            customerPaymentJob = null
        }
    }
}

/**
 * Applies a completed release to the local list before the server refresh arrives. It builds an
 * updated pending customer and, when a prepayment was entered, a pending-payment entry.
 */
internal fun PurchasePageView.handleEmptyBoxReleaseCompleted(
    customer: PurchasePendingCustomer,
    input: PurchaseEmptyBoxReleaseInput,
) {
    // An unparsable or blank prepayment amount counts as zero, and then no prepayment or payment
    // entry is created.
    val prepaymentAmount = input.prepaymentAmount.toBigDecimalOrNull() ?: BigDecimal.ZERO
    // Zero boxes leave updatedCustomer null, which is passed on to movePendingCustomerAfterRelease
    // as null.
    val releasedEmptyBoxes = input.emptyBoxes.takeIf { it > 0 }
    val updatedCustomer = releasedEmptyBoxes?.let {
        // A method counts only with a positive amount. For example, amount "0" with any method
        // yields no prepayment.
        val method = input.prepaymentMethod?.takeIf { prepaymentAmount > BigDecimal.ZERO }
        // Task key and version are cleared. The refreshed list supplies the real values later.
        customer.copy(
            taskKey = "",
            taskVersion = 0L,
            releasedEmptyBoxes = it,
            prepayment = method?.let { paymentMethodCode ->
                PurchaseReceiptPrepayment(
                    amount = prepaymentAmount,
                    method = prepaymentMethodLabel(context, paymentMethodCode),
                    methodCode = paymentMethodCode,
                    status = if (paymentMethodCode == "CASH" && input.prepaymentPayer != "STORE") {
                        // Same rule as the CONFIRM_PAYMENT branch: cash not paid by the store
                        // awaits confirmation, everything else is processing.
                        PurchaseReceiptPrepaymentStatus.CASH_PENDING
                    } else {
                        PurchaseReceiptPrepaymentStatus.PROCESSING
                    },
                )
            },
        )
    }
    val paymentCustomer = input.prepaymentMethod
        ?.takeIf { prepaymentAmount > BigDecimal.ZERO }
        ?.let { method ->
            PurchasePendingPaymentCustomer(
                releaseId = customer.releaseId,
                taskKey = customer.taskKey,
                taskVersion = customer.taskVersion + 1L,
                customerId = customer.customerId,
                customerName = customer.customerName,
                paymentMethodCode = method,
                paymentMethod = prepaymentMethodLabel(context, method),
                prepaymentAmount = prepaymentAmount,
                releasedEmptyBoxes = input.emptyBoxes,
                prepaymentPayer = input.prepaymentPayer,
            )
        }
    purchaseListSection.movePendingCustomerAfterRelease(
        customerId = customer.customerId,
        receipt = updatedCustomer,
        payment = paymentCustomer,
    )
    // The snapshot is invalidated before the refresh, so the reload does not rely on the old task
    // data.
    onCustomerTaskSnapshotInvalidated()
    updateScrollEffects()
    refreshPurchaseCustomers()
}

internal suspend fun PurchasePageView.loadPurchaseCustomerDetail(
    customerId: String,
): StoreCustomerDetail = customerRepository.customer(customerId)

/**
 * Returns null when there is no price for today, no purchase price, or a purchase price that does
 * not parse as a number. showEmptyBoxRelease treats all of these as a missing price.
 */
internal suspend fun PurchasePageView.loadPurchasePrice(): BigDecimal? =
    businessRepository.loadTodayPrice(activeStoreId)?.purchasePrice?.toBigDecimalOrNull()
