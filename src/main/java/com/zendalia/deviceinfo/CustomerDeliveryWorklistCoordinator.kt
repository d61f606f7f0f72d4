/*
 * Drives the delivery home worklist. Page taps on pending deliveries, pending payments and
 * completed records are routed to sheets, dialogs, repository calls and helper controllers. After
 * each change the coordinator refreshes the home reads. Helpers are built with this coordinator,
 * so they share its callbacks and its mutable state. The state includes the operationRunning gate,
 * the detailReadGeneration counter and the detail, history and location jobs. Every coroutine runs
 * in one main-thread scope, which only release cancels. The owner should call pauseReads when
 * reads must stop, and release exactly once at the end.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import com.zendalia.deviceinfo.data.CustomerDeliveryRepository
import com.zendalia.deviceinfo.data.CustomerDeliveryWorkItemData
import com.zendalia.deviceinfo.data.CustomerRepository
import com.zendalia.deviceinfo.data.StoreBusinessRepository
import com.zendalia.deviceinfo.data.StoreCustomerSummary
import com.zendalia.deviceinfo.data.StorePaymentConfigurationData
import com.zendalia.deviceinfo.data.StorePaymentConfigurationRepository
import com.zendalia.deviceinfo.data.StoreTaskData
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.CustomerBusinessType
import com.zendalia.deviceinfo.ui.CustomerDeliveryAdjustmentDraft
import com.zendalia.deviceinfo.ui.CustomerDeliveryAdjustmentSheet
import com.zendalia.deviceinfo.ui.CustomerDeliveryCompletionDraft
import com.zendalia.deviceinfo.ui.CustomerDeliveryCompletionSheet
import com.zendalia.deviceinfo.ui.CustomerHistoryPager
import com.zendalia.deviceinfo.ui.CustomerPageServerCoordinator
import com.zendalia.deviceinfo.ui.DeliveryCancellationSheet
import com.zendalia.deviceinfo.ui.DeliveryHomePageView
import com.zendalia.deviceinfo.ui.DeliveryPaymentMethodOption
import com.zendalia.deviceinfo.ui.DeliveryPaymentMethodSelectionSheet
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.HalfHeightInputSheet
import com.zendalia.deviceinfo.ui.HalfHeightInputSheetConfig
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.PendingDeliveryCustomer
import com.zendalia.deviceinfo.ui.PendingDeliveryCustomerAction
import com.zendalia.deviceinfo.ui.PendingPaymentBreakage
import com.zendalia.deviceinfo.ui.PendingPaymentCustomer
import com.zendalia.deviceinfo.ui.PendingPaymentCustomerAction
import com.zendalia.deviceinfo.ui.PendingPaymentDetailsType
import com.zendalia.deviceinfo.ui.PendingPaymentReturnRefund
import com.zendalia.deviceinfo.ui.PurchaseCustomerPaymentPreviewSheet
import com.zendalia.deviceinfo.ui.customerDeliveryCancellationMessage
import com.zendalia.deviceinfo.ui.resolvePaymentDetailsType
import com.zendalia.deviceinfo.ui.toPendingDeliveryCustomer
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Most constructor values are internal, so the helper controllers that receive this coordinator
 * can read them. canAcceptDeliveryOperations is what requireDeliveryMutationAllowed checks before
 * any change. requestCustomerImage defaults to answering null at once.
 */
internal class CustomerDeliveryWorklistCoordinator(
    internal val context: Context,
    internal val repository: CustomerDeliveryRepository,
    internal val customerRepository: CustomerRepository,
    internal val paymentRepository: StorePaymentConfigurationRepository,
    internal val businessRepository: StoreBusinessRepository,
    internal val activeAccountId: String,
    internal val activeStoreId: String,
    internal val pageView: DeliveryHomePageView,
    internal val detailPageView: DetailPageView,
    internal val isDeliveryRunning: () -> Boolean,
    internal val canAcceptDeliveryOperations: () -> Boolean,
    internal val currentDeliveryTask: () -> StoreTaskData?,
    internal val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    internal val onDetailPageOpened: () -> Unit,
    internal val onDetailPageClosed: () -> Unit,
    internal val onCustomerProfileUpdated: (StoreCustomerSummary) -> Unit,
    internal val runCustomerProfileOperation: ((() -> Unit) -> Unit),
    internal val onCustomerTaskSnapshotInvalidated: () -> Unit,
    internal val onDeliveryActivityProgressChanged: (DeliveryActivityProgressOverride?) -> Unit,
    internal val handleTerminalApiFailure: ((ApiException) -> Boolean),
    internal val showMessage: (Int, MessageType) -> Unit,
    internal val requestCustomerImage: ((Uri?) -> Unit) -> Unit = { callback -> callback(null) },
    paymentPreparationOverride: PaymentQrPreparationCoordinator? = null,
) {
    // An injected preparation coordinator wins. Without one, the shared instance comes from the
    // application container, and that cast fails unless applicationContext is an
    // ZendaLiaApplication.
    internal val paymentPreparation = paymentPreparationOverride
        ?: (context.applicationContext as ZendaLiaApplication)
        .appContainer
        .paymentQrPreparation
    // The SupervisorJob keeps one failed launch from cancelling its siblings. Main.immediate runs
    // UI calls on the main thread, and without a redispatch when already there.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // This is built on the first completed-record tap.
    private val completedReviews by lazy {
        DeliveryReviewRevisionController(context, scope, repository, "", true) {}
    }
    // One dialog is shared by the payment confirmation, the ledger confirmation and the completion
    // preview. Showing one replaces whatever it held.
    internal val confirmationDialog = ActionMessageDialog(context)
    internal val cancellationSheet = DeliveryCancellationSheet(
        context = context,
        safeArea = onBottomSafeAreaVisibilityChanged,
    )
    internal val completionSheet = CustomerDeliveryCompletionSheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
    )
    internal val adjustmentSheet = CustomerDeliveryAdjustmentSheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
    )
    internal val paymentPreviewSheet = PurchaseCustomerPaymentPreviewSheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
        onFlashMessage = showMessage,
    )
    internal val paymentMethodSelectionSheet = DeliveryPaymentMethodSelectionSheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
    )
    // This sheet serves both the deposit addition and the deposit deduction. Each caller passes
    // its own config and submit callback.
    internal val depositSheet = HalfHeightInputSheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
    )
    internal val depositRefundSheet = HalfHeightInputSheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
    )
    internal val customerLocationUpdater = CustomerLocationUpdater(
        context = context,
        customerRepository = customerRepository,
    )
    internal val navigationController = CustomerNavigationController(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
        onMessage = showMessage,
    )
    // Created during init, because the footer is attached there. The operationRunning setter
    // relies on it existing for its start and finish hooks.
    internal val homeReads by lazy {
        DeliveryHomePageReads(this)
    }
    // The delegate is kept as a Lazy so pauseReads and release can check isInitialized. That way
    // they pause the controller only if something already opened a delivery.
    private val deliveryOpeningDelegate = lazy {
        DeliveryRepeatOpeningController(this)
    }
    private val deliveryOpening by deliveryOpeningDelegate
    internal val paymentDisplay by lazy {
        DeliveryPaymentDisplayController(this)
    }
    // This server helper loads customer profiles for both the delivery and the purchase business
    // types. Release is skipped if it was never built.
    private val staffProfileServerDelegate = lazy {
        CustomerPageServerCoordinator(
            repository = customerRepository,
            onFlashMessage = showMessage,
            readableTypes = listOf(CustomerBusinessType.DELIVERY, CustomerBusinessType.PURCHASE),
        )
    }
    internal val staffProfileServer by staffProfileServerDelegate
    // Built on first use. It needs context to be an Activity. It reports its own back handler
    // through onBackActionChanged, so dismissDetailPage can hand Back to it first.
    private val staffProfileDelegate = lazy {
        ManagedDeliveryProfileCoordinator(
            activity = context as Activity,
            host = detailPageView,
            repository = customerRepository,
            // The profile asks only for a picked image; a cancelled pick reports nothing.
            requestImage = { onImage -> requestCustomerImage { uri -> uri?.let(onImage) } },
            `protected` = runCustomerProfileOperation,
            flash = showMessage,
            visibility = onBottomSafeAreaVisibilityChanged,
            dismiss = this::dismissDetailPage,
            onEditingBackChanged = { action -> customerDetailBackAction = action },
        )
    }
    internal val staffProfile by staffProfileDelegate
    // When non-null, dismissDetailPage runs this instead of closing the page, so a nested profile
    // view handles Back before the detail page does.
    internal var customerDetailBackAction: (() -> Unit)? = null
    // Only ever incremented. This happens on a page read request, on pause while no detail page is
    // open, on dismiss and on release.
    internal var detailReadGeneration = 0
    internal var detailLoadJob: Job? = null
    internal var customerHistory: CustomerHistoryPager? = null
    internal var customerLocationJob: Job? = null
    // The setter returns early when the value does not change. So operationStarted fires once per
    // false-to-true change, before the field flips, and operationFinished fires once after it
    // returns to false. Setting true twice calls the hook only once.
    internal var operationRunning = false
        set(value) {
            if (field == value) return
            if (value) homeReads.operationStarted()
            field = value
            if (!value) homeReads.operationFinished()
        }
    // This flag decides whether dismissDetailPage and release also dismiss the page view. It also
    // makes pauseReads keep detailReadGeneration as it is.
    internal var detailPageOpen = false

    init {
        // The order of these four method references must match the parameter order of
        // bindCollectionActions: collection choice, load more, revision and deposit.
        pageView.bindCollectionActions(
            this::submitCollection,
            this::loadMoreCollections,
            this::showDeliveryRevision,
            this::showCollectionDeposit,
        )
        pageView.deliveryListSection.onCompletedDetails = { card, record ->
            completedReviews.open(card, record)
        }
        pageView.deliveryListSection.onCollectionOpen = this::openConfiguredCollection
        pageView.deliveryListSection.onCollectionDisplay = { account ->
            paymentDisplay.open(account)
        }
        // The generation is bumped before the silent refresh, so an open detail read and the new
        // page read do not share a generation number.
        pageView.onPageReadRequested = {
            detailReadGeneration += 1
            refresh(showProgress = false)
        }
        pageView.attachHomeFooter(homeReads.footer)
        // The sheet asks the preparation coordinator to prepare a method on demand.
        paymentMethodSelectionSheet.setOnPrepare(paymentPreparation::prepare)
        // This collection lives until release cancels the scope. Each new preparation state
        // replaces the sheet's method list on the main thread.
        scope.launch {
            paymentPreparation.state.collect { preparation ->
                paymentMethodSelectionSheet.updateMethods(preparation.methods)
            }
        }
    }

    internal suspend fun loadPaymentConfiguration(): StorePaymentConfigurationData =
        paymentRepository.load()

    // Payment preparation is refreshed for the active account and store first. Then the home reads
    // reload, and onFinished gets their result.
    fun refresh(showProgress: Boolean = true, onFinished: (Boolean) -> Unit = {}) {
        paymentPreparation.refresh(activeAccountId, activeStoreId)
        homeReads.refresh(onFinished)
    }

    // The delivery opener is paused only if it exists. The detail generation is bumped only when
    // no detail page is open, so an open detail page keeps its current read number.
    fun pauseReads() {
        if (deliveryOpeningDelegate.isInitialized()) deliveryOpening.pause()
        paymentDisplay.pause()
        if (!detailPageOpen) detailReadGeneration += 1
        homeReads.pause()
    }

    fun handlePendingAction(action: PendingDeliveryCustomerAction, customer: PendingDeliveryCustomer) {
        // Mutating actions stop here when operations are not accepted. In that case
        // requireDeliveryMutationAllowed has already shown the warning.
        if (action in MUTATING_PENDING_ACTIONS && !requireDeliveryMutationAllowed()) return
        when (action) {
            // The direction is sent to the repository as the literal "UP" or "DOWN" string.
            PendingDeliveryCustomerAction.MOVE_UP -> move(customer, "UP")
            PendingDeliveryCustomerAction.MOVE_DOWN -> move(customer, "DOWN")
            PendingDeliveryCustomerAction.CANCEL_DELIVERY -> confirmCancel(customer)
            // Navigation fetches a fresh operation detail by task key. It then navigates to the
            // task converted from that detail, not to the tapped row.
            PendingDeliveryCustomerAction.NAVIGATE ->
                homeReads.operationDetail(customer.taskKey) { item ->
                    openCustomerNavigation(item.task.toPendingDeliveryCustomer())
                }
            PendingDeliveryCustomerAction.LOCATE -> confirmPendingCustomerLocationUpdate(customer)
            PendingDeliveryCustomerAction.DELIVER -> showCompletion(customer)
            PendingDeliveryCustomerAction.VIEW_DETAILS -> showCustomerDetail(customer)
        }
    }

    fun isDetailPageOpen(): Boolean = detailPageOpen

    // A running operation keeps an open page, and a registered back action takes precedence.
    // Otherwise the method invalidates and cancels the detail loads, the history and the location
    // jobs. This cleanup runs even when no page is open, and only an open page is dismissed and
    // reported through onDetailPageClosed.
    fun dismissDetailPage() {
        // An open detail page stays while an operation is still running.
        if (detailPageOpen && operationRunning) return
        customerDetailBackAction?.let { action ->
            action()
            // Returning here leaves the page, its jobs and the generation untouched. The back
            // action itself decides what closes.
            return
        }
        // The generation is bumped before the job is cancelled, so a read that completes during
        // the cancellation is already outdated.
        detailReadGeneration += 1
        detailLoadJob?.cancel()
        detailLoadJob = null
        if (staffProfileDelegate.isInitialized()) staffProfile.close()
        customerHistory?.close()
        customerHistory = null
        customerLocationJob?.cancel()
        customerLocationJob = null
        if (!detailPageOpen) return
        detailPageOpen = false
        customerDetailBackAction = null
        detailPageView.dismissPage()
        onDetailPageClosed()
    }

    fun handlePaymentAction(action: PendingPaymentCustomerAction, customer: PendingPaymentCustomer) {
        if (action in MUTATING_PAYMENT_ACTIONS && !requireDeliveryMutationAllowed()) return
        // These three actions act on amounts that may have changed since the list loaded, so they
        // re-read the task before dispatching. Only VIEW_PAYMENT asks for the payment snapshot.
        if (action in setOf(
                PendingPaymentCustomerAction.VIEW_PAYMENT,
                PendingPaymentCustomerAction.RETURN_REFUND,
                PendingPaymentCustomerAction.ADD_BREAKAGE,
            )
        ) {
            homeReads.operationDetail(
                taskKey = customer.taskKey,
                includePaymentQr = action == PendingPaymentCustomerAction.VIEW_PAYMENT,
            ) { detail ->
                if (detail.result?.paymentStatus == "PENDING") {
                    // The dispatch uses a customer built from the fresh detail, not from the
                    // tapped row.
                    dispatchPaymentAction(action, toPendingPaymentCustomer(detail))
                } else {
                    homeReads.refresh()
                    showMessage(R.string.delivery_adjustment_stale, MessageType.WARNING)
                }
            }
            return
        }
        // All other actions dispatch with the row's data as it is. CHANGE_PAYMENT_METHOD and
        // DEDUCT_DEPOSIT load their own fresh data.
        dispatchPaymentAction(action, customer)
    }

    private fun dispatchPaymentAction(
        action: PendingPaymentCustomerAction,
        customer: PendingPaymentCustomer,
    ) {
        when (action) {
            PendingPaymentCustomerAction.CHANGE_PAYMENT_METHOD ->
                showPaymentMethodChange(customer)
            PendingPaymentCustomerAction.VIEW_PAYMENT -> showPaymentDetails(customer)
            PendingPaymentCustomerAction.CONFIRM_PAYMENT -> showPaymentConfirmation(customer)
            PendingPaymentCustomerAction.RETURN_REFUND -> showReturnRefund(customer)
            PendingPaymentCustomerAction.ADD_BREAKAGE -> showBreakage(customer)
            PendingPaymentCustomerAction.ADD_DEPOSIT -> showDeposit(customer)
            PendingPaymentCustomerAction.DEDUCT_DEPOSIT -> showDepositDeduction(customer)
            PendingPaymentCustomerAction.RECORD_LEDGER -> showPaymentLedgerConfirmation(customer)
            PendingPaymentCustomerAction.VIEW_ACCOUNT -> showCustomerAccountHistory(customer)
            PendingPaymentCustomerAction.COPY_INFO -> Unit
        }
    }

    // Teardown order: pause the reads, drop the back action, and release the helpers that were
    // built. Next, invalidate and cancel the detail work and hide an open detail page without
    // calling onDetailPageClosed. Then cancel the scope and dismiss every sheet. Unlike
    // dismissDetailPage, this ignores operationRunning.
    fun release() {
        if (deliveryOpeningDelegate.isInitialized()) deliveryOpening.pause()
        paymentDisplay.pause()
        homeReads.pause()
        customerDetailBackAction = null
        navigationController.release()
        if (staffProfileDelegate.isInitialized()) staffProfile.release()
        if (staffProfileServerDelegate.isInitialized()) staffProfileServer.release()
        detailReadGeneration += 1
        detailLoadJob?.cancel()
        detailLoadJob = null
        customerHistory?.close()
        customerHistory = null
        customerLocationJob?.cancel()
        customerLocationJob = null
        if (detailPageOpen) {
            detailPageOpen = false
            detailPageView.dismissPage()
        }
        completedReviews.close()
        // Cancelling the scope ends the payment-state collection. Every in-flight launch receives
        // a CancellationException, which its catch rethrows, and its finally still clears
        // operationRunning.
        scope.cancel()
        confirmationDialog.dismiss()
        cancellationSheet.dismiss()
        completionSheet.dismiss()
        adjustmentSheet.dismiss()
        paymentPreviewSheet.dismiss()
        paymentMethodSelectionSheet.dismiss()
        depositSheet.dismiss()
        depositRefundSheet.dismiss()
    }

    private fun showPaymentMethodChange(customer: PendingPaymentCustomer) {
        if (operationRunning || customer.taskKey.isBlank()) return
        // A cash task is compared by the key "CASH", and any other task by its method key. Type
        // "CASH" gives "CASH". A non-cash type with key "k1" gives "k1". A blank result cannot be
        // compared, so the change fails at once.
        val currentMethod = customer.paymentMethodType.takeIf { it == "CASH" }
            ?: customer.paymentMethodKey
        if (currentMethod.isBlank()) {
            showMessage(R.string.delivery_payment_method_change_failed, MessageType.ERROR)
            return
        }
        // The gate is set before launching, so a second tap returns early. It clears in finally
        // once the sheet is shown, which lets submitPaymentMethodChange start.
        operationRunning = true
        scope.launch {
            try {
                // The payment configuration is freshly loaded and accepted before the methods are
                // read. That way the method list matches current server data.
                paymentPreparation.accept(
                    accountId = activeAccountId,
                    storeId = activeStoreId,
                    configuration = loadPaymentConfiguration(),
                )
                val cashAllowed = repository.cashMethodAllowed(customer.taskKey, activeAccountId)
                val methods = paymentPreparation.state.value.methods
                    .filter { method -> method.key != "CASH" || cashAllowed }
                // With nothing different from the current method, there is nothing to change to.
                // Both [CASH] with current "CASH" and an empty list lead to this warning.
                if (methods.none { method -> method.key != currentMethod }) {
                    showMessage(
                        R.string.delivery_payment_method_change_unavailable,
                        MessageType.WARNING,
                    )
                    return@launch
                }
                paymentMethodSelectionSheet.showSheet(
                    currentMethod = currentMethod,
                    currentLabel = customer.paymentMethod,
                    options = methods,
                ) { selected -> submitPaymentMethodChange(customer, selected) }
            } catch (error: CancellationException) {
                // The catch rethrows cancellation so release stops the coroutine without reporting
                // a failure.
                throw error
            } catch (error: Exception) {
                Log.e("DeliveryWorklist", "Unable to load payment methods for change", error)
                // Codes in PAYMENT_RECHECK_ERRORS force a forced preparation refresh and
                // a recheck warning instead of the generic error.
                if (error is ApiException && error.code in PAYMENT_RECHECK_ERRORS) {
                    paymentPreparation.refresh(activeAccountId, activeStoreId, force = true)
                    showMessage(R.string.payment_configuration_recheck, MessageType.WARNING)
                    return@launch
                }
                if (
                    error is ApiException &&
                    error.code == "DELIVERY_CASH_REQUIRES_RUNNING_TASK"
                ) {
                    // The sheet is closed and the list reloaded, so the user sees the task state
                    // that made cash unavailable.
                    paymentMethodSelectionSheet.dismiss()
                    homeReads.refresh()
                    showMessage(
                        R.string.delivery_cash_requires_running_task,
                        MessageType.WARNING,
                    )
                    return@launch
                }
                showMessage(R.string.delivery_payment_method_change_failed, MessageType.ERROR)
            } finally {
                operationRunning = false
            }
        }
    }

    private fun submitPaymentMethodChange(
        customer: PendingPaymentCustomer,
        selected: DeliveryPaymentMethodOption,
    ) {
        // The gate is checked again because the sheet can stay open while conditions change. The
        // change is skipped, and the sheet released for input, if another operation is running or
        // operations are no longer accepted.
        if (operationRunning || !requireDeliveryMutationAllowed()) {
            paymentMethodSelectionSheet.finishSubmission(false)
            return
        }
        operationRunning = true
        scope.launch {
            try {
                // Only a method the preparation coordinator reports ready is submitted. The
                // submission carries the row's result version and the method's configuration
                // version for the repository to compare.
                if (paymentPreparation.readyForSubmit(selected)) {
                    repository.changePaymentMethod(
                        taskKey = customer.taskKey,
                        expectedResultVersion = customer.resultVersion,
                        paymentMethodKey = selected.key,
                        expectedPaymentConfigurationVersion = selected.configurationVersion,
                    )
                    // On success the list reloads before the sheet closes and the tip appears.
                    homeReads.refresh()
                    paymentMethodSelectionSheet.finishSubmission(true)
                    showMessage(
                        R.string.delivery_payment_method_change_success,
                        MessageType.TIP,
                    )
                } else {
                    // A method that is not ready reopens the sheet for input and evicts the active
                    // preparation, so the next attempt sees rechecked methods.
                    paymentMethodSelectionSheet.finishSubmission(false)
                    paymentPreparation.refresh(activeAccountId, activeStoreId, force = true)
                    showMessage(R.string.payment_configuration_recheck, MessageType.WARNING)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.e("DeliveryWorklist", "Unable to change delivery payment method", error)
                // The sheet is released for input before the error is classified, whatever the
                // error code.
                paymentMethodSelectionSheet.finishSubmission(false)
                if (error is ApiException && error.code in PAYMENT_RECHECK_ERRORS) {
                    paymentPreparation.refresh(activeAccountId, activeStoreId, force = true)
                    showMessage(R.string.payment_configuration_recheck, MessageType.WARNING)
                    return@launch
                }
                if (
                    error is ApiException &&
                    error.code == "DELIVERY_CASH_REQUIRES_RUNNING_TASK"
                ) {
                    paymentMethodSelectionSheet.dismiss()
                    homeReads.refresh()
                    showMessage(
                        R.string.delivery_cash_requires_running_task,
                        MessageType.WARNING,
                    )
                    return@launch
                }
                showMessage(R.string.delivery_payment_method_change_failed, MessageType.ERROR)
            } finally {
                operationRunning = false
            }
        }
    }

    private fun showReturnRefund(customer: PendingPaymentCustomer) {
        // This only opens the sheet. The staleness and version checks happen in submitAdjustment
        // when the user submits.
        if (operationRunning || customer.taskKey.isBlank()) return
        adjustmentSheet.showReturnRefund(
            customerName = customer.customerName,
            receivable = customer.amount,
            existing = customer.returnRefund,
            onSubmit = { draft -> submitAdjustment(customer, draft) },
        )
    }

    private fun showBreakage(customer: PendingPaymentCustomer) {
        if (operationRunning || customer.taskKey.isBlank()) return
        adjustmentSheet.showBreakage(
            customerName = customer.customerName,
            receivable = customer.amount,
            existing = customer.breakage,
            onSubmit = { draft -> submitAdjustment(customer, draft) },
        )
    }

    private fun showDeposit(customer: PendingPaymentCustomer) {
        if (operationRunning || customer.taskKey.isBlank()) return
        depositSheet.showSheet(
            config = HalfHeightInputSheetConfig(
                titleRes = R.string.delivery_payment_add_deposit,
                fieldLabelRes = R.string.delivery_deposit_amount,
                fieldHintRes = R.string.delivery_deposit_amount_hint,
                fieldUnitRes = R.string.customer_edit_money_unit,
                fieldHelpRes = R.string.delivery_deposit_help,
                initialValue = customer.depositAmount?.stripTrailingZeros()
                    ?.toPlainString().orEmpty(),
                maxLength = 12,
                validate = { value ->
                    if (isValidDeliveryDepositInput(value)) null
                    else R.string.delivery_deposit_invalid
                },
            ),
            onSubmit = { value ->
                submitDeposit(customer, BigDecimal(value))
            },
        )
    }

    private fun showDepositDeduction(customer: PendingPaymentCustomer) {
        if (operationRunning || customer.taskKey.isBlank()) return
        operationRunning = true
        scope.launch {
            try {
                // The deposit balance and its version come from a fresh customer read, not from
                // the row.
                val detail = customerRepository.customer(customer.customerId)
                val summary = detail.summary
                val balance = summary.depositBalance
                // A balance of zero or less has nothing to deduct.
                if (balance.signum() != 1) {
                    showMessage(R.string.delivery_deposit_deduction_empty, MessageType.WARNING)
                    return@launch
                }
                // The deduction is capped by both the balance and the amount due. A balance of 80
                // with 50 due gives 50, and a balance of 30 with 50 due gives 30.
                val maximum = balance.min(customer.amount)
                // This is reached when the balance is positive but the amount due is zero or less.
                if (maximum.signum() != 1) {
                    showMessage(
                        R.string.delivery_deposit_deduction_receivable_empty,
                        MessageType.WARNING,
                    )
                    return@launch
                }
                depositSheet.showSheet(
                    config = HalfHeightInputSheetConfig(
                        titleRes = R.string.delivery_payment_deduct_deposit,
                        fieldLabelRes = R.string.delivery_deposit_deduction_amount,
                        fieldHintRes = R.string.delivery_deposit_deduction_hint,
                        fieldUnitRes = R.string.customer_edit_money_unit,
                        fieldHelpRes = R.string.delivery_deposit_deduction_invalid,
                        initialValue = "",
                        maxLength = 12,
                        validate = { value ->
                            if (isValidDeliveryDepositDeductionInput(value, maximum)) null
                            else R.string.delivery_deposit_deduction_invalid
                        },
                        fieldHelpText = context.getString(
                            R.string.delivery_deposit_deduction_help,
                            balance.stripTrailingZeros().toPlainString(),
                            maximum.stripTrailingZeros().toPlainString(),
                        ),
                    ),
                ) { value ->
                    submitDepositDeduction(
                        customer = customer,
                        expectedVersion = summary.balanceVersion,
                        amount = BigDecimal(value),
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.e("DeliveryWorklist", "Unable to load customer deposit for deduction", error)
                showMessage(R.string.delivery_deposit_deduction_failed, MessageType.ERROR)
            } finally {
                // The gate clears once the sheet is shown, so the deduction submit can claim it
                // again.
                operationRunning = false
            }
        }
    }

    private fun showPaymentDetails(customer: PendingPaymentCustomer) {
        // The details type decides whether the payment is shown as a QR code or as plain payment
        // information.
        when (customer.resolvePaymentDetailsType()) {
            PendingPaymentDetailsType.PAYMENT_CODE -> showPaymentCode(customer)
            PendingPaymentDetailsType.PAYMENT_INFORMATION -> showPaymentInformation(customer)
        }
    }

    private fun showPaymentCode(customer: PendingPaymentCustomer) {
        // A blank public path means no QR snapshot exists to show. The callback passed below
        // reports a failed image download.
        if (customer.paymentQrPublicUrl.isBlank()) {
            showMessage(R.string.payment_snapshot_unavailable, MessageType.WARNING)
            return
        }
        paymentPreviewSheet.showQrCode(
            methodName = customer.paymentMethod,
            imageUri = customer.paymentQrPublicUrl,
        ) { showMessage(R.string.payment_snapshot_download_failed, MessageType.WARNING) }
    }

    private fun showPaymentInformation(customer: PendingPaymentCustomer) {
        // With blank payment information there is nothing to show as text, so a warning appears
        // instead.
        if (customer.paymentInformation.isBlank()) {
            showMessage(R.string.delivery_payment_information_unavailable, MessageType.WARNING)
            return
        }
        paymentPreviewSheet.showText(
            methodName = customer.paymentMethod,
            information = customer.paymentInformation,
        )
    }

    private fun showPaymentConfirmation(customer: PendingPaymentCustomer) {
        // The gate is checked only when the dialog opens. Confirming calls confirmPayment without
        // checking operationRunning again here.
        if (operationRunning) return
        confirmationDialog.showMessage(
            ActionMessageDialogConfig(
                type = MessageType.WARNING,
                message = context.getString(
                    R.string.customer_delivery_payment_confirm,
                    customer.customerName,
                    customer.amount.toPlainString(),
                ),
                buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                onConfirm = { confirmPayment(customer) },
            ),
        )
    }

    private fun showPaymentLedgerConfirmation(customer: PendingPaymentCustomer) {
        // The same shared dialog is used, but confirming records a ledger entry for the amount
        // instead of settling the payment.
        if (operationRunning) return
        confirmationDialog.showMessage(
            ActionMessageDialogConfig(
                type = MessageType.WARNING,
                message = context.getString(
                    R.string.delivery_payment_record_ledger_confirm,
                    customer.customerName,
                    customer.amount.toPlainString(),
                ),
                buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                onConfirm = { recordPaymentLedger(customer) },
            ),
        )
    }

    private fun move(customer: PendingDeliveryCustomer, direction: String) {
        // The task version goes with the move, so the repository can reject a move built on an
        // outdated order.
        if (operationRunning || customer.taskKey.isBlank()) return
        runOperation(R.string.customer_delivery_worklist_failed) {
            repository.move(customer.taskKey, customer.taskVersion, direction)
        }
    }

    private fun showCompletion(customer: PendingDeliveryCustomer) {
        // The first call creates the delivery opener, after which pauseReads and release will
        // pause it.
        deliveryOpening.open(customer)
    }

    internal fun previewCompletion(
        customer: PendingDeliveryCustomer,
        draft: CustomerDeliveryCompletionDraft,
    ) {
        // When the page view accepts the draft as a preview, the sheet closes as submitted.
        // Otherwise the sheet is released and a tip dialog shows the draft summary. The dialog
        // adds a note that this is an in-memory preview only and that no delivery, payment or
        // accounting change was made.
        if (pageView.previewDelivery(customer, draft)) {
            completionSheet.finishSubmission(true)
            return
        }
        completionSheet.finishSubmission(false)
        confirmationDialog.showMessage(
            ActionMessageDialogConfig(
                type = MessageType.TIP,
                message = draft.previewSummary() +
                    "\n\n当前仅内存预览，尚未提交送货或收款，也未修改账务。",
                buttonSet = DialogButtonSet.CONFIRM,
                confirmLabel = "界面预览",
            ),
        )
    }

    private fun confirmPayment(customer: PendingPaymentCustomer) {
        runOperation(
            failureMessage = R.string.customer_delivery_payment_failed,
            successMessage = R.string.customer_delivery_payment_settled,
        ) {
            // The result version is sent so the repository can refuse to settle a result that
            // changed after the row loaded.
            repository.confirmPayment(customer.taskKey, customer.resultVersion)
        }
    }

    private fun recordPaymentLedger(customer: PendingPaymentCustomer) {
        runOperation(
            failureMessage = R.string.delivery_payment_record_ledger_failed,
            successMessage = R.string.delivery_payment_record_ledger_success,
        ) {
            // Like confirmPayment, this is sent with the row's result version.
            repository.recordPaymentLedger(customer.taskKey, customer.resultVersion)
        }
    }

    private fun submitAdjustment(
        customer: PendingPaymentCustomer,
        draft: CustomerDeliveryAdjustmentDraft,
    ) {
        // This is gated again at submit time, since the sheet may have stayed open while
        // operations became disallowed.
        if (operationRunning || !requireDeliveryMutationAllowed()) return
        operationRunning = true
        scope.launch {
            try {
                // The task is re-read without the payment snapshot, only to confirm that the
                // result is still pending and unchanged.
                val detail = homeReads.repository.detail(
                    taskKey = customer.taskKey,
                    includePaymentQr = false,
                )
                val result = detail.result
                // A null result makes the first test true, which short-circuits before
                // result.version is read. If the row holds result version 3 and the server now has
                // 4, the adjustment is refused as stale.
                if (
                    result?.paymentStatus != "PENDING" ||
                    result.version != customer.resultVersion
                ) {
                    adjustmentSheet.finishSubmission(false)
                    homeReads.refresh()
                    showMessage(R.string.delivery_adjustment_stale, MessageType.WARNING)
                    return@launch
                }
                // The save with the row's result version and its messages are in
                // CustomerDeliveryWorklistCoordinatorSubmitAdjustment.kt.
                submitAdjustment(draft, customer)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.e("DeliveryWorklist", "Unable to recheck delivery adjustment", error)
                adjustmentSheet.finishSubmission(false)
                // These three server codes mean the task moved on, so they get the stale message.
                // Any other error gets the generic failure. Both are shown as errors.
                val stale = error is ApiException &&
                    (error.code == "DELIVERY_ADJUSTMENT_STALE" ||
                        error.code == "OPERATION_VERSION_MISMATCH" ||
                        error.code == "DELIVERY_BREAKAGE_REQUIRES_DELIVERED")
                showMessage(
                    if (stale) {
                        R.string.delivery_adjustment_stale
                    } else {
                        R.string.delivery_adjustment_failed
                    },
                    MessageType.ERROR,
                )
            } finally {
                // The gate clears on every path, including cancellation. Clearing it triggers
                // homeReads.operationFinished.
                operationRunning = false
            }
        }
    }

    private fun confirmCancel(customer: PendingDeliveryCustomer) {
        if (operationRunning || customer.taskKey.isBlank() || !customer.canCancel) return
        // The sheet asks how to cancel: this time only, postponed, or stopping the automatic
        // plan. The chosen action goes with the task version the row was built from.
        cancellationSheet.show(
            name = customer.customerName,
            shared = customer.groupShared,
            estimatedBoxes = customer.estimatedBoxes,
        ) { action ->
            runOperation(
                failureMessage = R.string.customer_delivery_worklist_failed,
                successMessage = R.string.customer_delivery_task_cancelled,
                failureMessageOf = ::customerDeliveryCancellationMessage,
            ) {
                repository.cancel(
                    taskKey = customer.taskKey,
                    expectedVersion = customer.taskVersion,
                    expectedCustomerId = customer.customerId,
                    action = action,
                )
            }
        }
    }

    private fun submitDeposit(customer: PendingPaymentCustomer, amount: BigDecimal) {
        runOperation(
            failureMessage = R.string.delivery_deposit_failed,
            successMessage = R.string.delivery_deposit_success,
        ) {
            repository.addDeposit(
                taskKey = customer.taskKey,
                expectedResultVersion = customer.resultVersion,
                depositAmount = amount,
            )
        }
    }

    private fun submitDepositDeduction(
        customer: PendingPaymentCustomer,
        expectedVersion: Long,
        amount: BigDecimal,
    ) {
        // expectedVersion is the customer's deposit balance version from the fresh read, so a
        // balance that changed meanwhile is refused by the server.
        runOperation(
            failureMessage = R.string.delivery_deposit_deduction_failed,
            successMessage = R.string.delivery_deposit_deduction_success,
        ) {
            repository.deductDeposit(
                taskKey = customer.taskKey,
                expectedResultVersion = customer.resultVersion,
                expectedBalanceVersion = expectedVersion,
                deductionAmount = amount,
            )
        }
    }

    /**
     * Runs one change under the operationRunning gate. The worklist reloads afterwards whatever
     * the outcome, so it shows the server's state. A terminal API failure is left to its handler;
     * any other failure shows failureMessage, or the message failureMessageOf picks for it.
     */
    private fun runOperation(
        failureMessage: Int,
        successMessage: Int? = null,
        failureMessageOf: ((Exception) -> Int)? = null,
        operation: suspend () -> Unit,
    ) {
        if (operationRunning || !requireDeliveryMutationAllowed()) return
        operationRunning = true
        scope.launch {
            try {
                operation()
                successMessage?.let { showMessage(it, MessageType.TIP) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.e("DeliveryWorklist", "Unable to complete delivery operation", error)
                if (error is ApiException && handleTerminalApiFailure(error)) return@launch
                showMessage(failureMessageOf?.invoke(error) ?: failureMessage, MessageType.ERROR)
            } finally {
                operationRunning = false
                homeReads.refresh()
            }
        }
    }

    // This is the single check for accepting changes. It returns true when allowed, and otherwise
    // shows the not-allowed warning and returns false. Callers stop on false.
    internal fun requireDeliveryMutationAllowed(): Boolean {
        if (canAcceptDeliveryOperations()) return true
        showMessage(R.string.delivery_offline_operation_not_allowed, MessageType.WARNING)
        return false
    }
}

/**
 * Builds the payment row from a freshly read task, in the shape the worklist card has, so the
 * action runs on the server's current amounts and versions. The read must carry a result.
 */
private fun toPendingPaymentCustomer(detail: CustomerDeliveryWorkItemData): PendingPaymentCustomer {
    val result = requireNotNull(detail.result) { "送货结果不能为空" }
    return PendingPaymentCustomer(
        customerId = detail.task.customerId,
        customerName = detail.task.customerName,
        paymentMethod = result.paymentMethodName,
        paymentMethodType = result.paymentMethodType,
        amount = result.paymentAmount,
        boxCount = result.deliveredBoxes,
        paymentMethodKey = result.paymentMethodKey,
        taskKey = detail.task.taskKey,
        resultVersion = result.version,
        paymentInformation = result.paymentInformation,
        paymentQrPublicUrl = result.paymentQrPublicUrl,
        depositAmount = result.depositAmount,
        emptyBoxDifference = result.emptyBoxDifference,
        amountDifference = result.amountDifference,
        emptyBoxHandling = result.emptyBoxHandling,
        emptyBoxRemark = result.emptyBoxRemark,
        amountHandling = result.amountHandling,
        amountRemark = result.amountRemark,
        returnRefund = result.returnRefund?.let {
            PendingPaymentReturnRefund(requireNotNull(it.returnWeightKg), it.returnedEmptyBoxes, it.deductionAmount)
        },
        breakage = result.breakage?.let { PendingPaymentBreakage(it.deductionAmount, it.reason) },
    )
}
