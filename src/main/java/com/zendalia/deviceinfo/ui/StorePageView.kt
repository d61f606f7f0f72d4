/*
 * Builds the store home page as one view: a pull-to-refresh scroll view stacking a statistics
 * panel, a notice and help panel, a quick actions bar, a refresh indicator and the dashboard
 * content. The host passes in navigation callbacks, repositories and failure handlers, and most
 * taps are routed through runProtectedOperation before they act. The view owns a main-thread
 * coroutine scope, many job handles and the sheets and dialogs for pending payments, collections,
 * profile changes, balance, inventory, retail and shipment. The business state (running,
 * verification) gates the quick actions and payment settlement. A self-reposting runnable polls
 * while the view is attached, and release() must be called once at the end to cancel all work and
 * close every sheet.
 */
package com.zendalia.deviceinfo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.zendalia.deviceinfo.BusinessVerificationStatus
import com.zendalia.deviceinfo.ZendaLiaApplication
import com.zendalia.deviceinfo.OnlineRefreshBindings
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.StoreBusinessUiState
import com.zendalia.deviceinfo.TutorialsActivity
import com.zendalia.deviceinfo.businessOperationBlockReason
import com.zendalia.deviceinfo.data.CustomerGroupRepository
import com.zendalia.deviceinfo.data.CustomerProfileChangeData
import com.zendalia.deviceinfo.data.CustomerProfileChangeRepository
import com.zendalia.deviceinfo.data.CustomerRepository
import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.data.StoreActivitySummaryData
import com.zendalia.deviceinfo.data.StoreBusinessProcessData
import com.zendalia.deviceinfo.data.StoreBusinessRepository
import com.zendalia.deviceinfo.data.StoreHomePageData
import com.zendalia.deviceinfo.data.StoreHomePageRepository
import com.zendalia.deviceinfo.data.StoreHomePopupData
import com.zendalia.deviceinfo.data.StoreInventoryValuesData
import com.zendalia.deviceinfo.data.StorePaymentConfigurationRepository
import com.zendalia.deviceinfo.data.StorePendingCollectionData
import com.zendalia.deviceinfo.data.StorePurchaseEmptyBoxReleaseWorkItem
import com.zendalia.deviceinfo.data.network.ApiException

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Suppressed because the only constructor takes many arguments beyond Context, so the view cannot
 * be inflated from XML and must be built in code with all required callbacks and repositories.
 * Optional callbacks default to no-ops, and canDisplayReminders defaults to always true.
 */
@SuppressLint("ViewConstructor")
class StorePageView(
    context: Context,
    internal val activeStoreId: String,
    private val activeAccountId: String,
    internal val onFlashMessage: (message: Int, type: MessageType) -> Unit,
    internal val onBasicSettings: () -> Unit,
    internal val onPaymentSettings: () -> Unit,
    internal val onStoreInventory: () -> Unit,
    internal val onTodayProcesses: () -> Unit,
    internal val onStoreBalanceDetails: () -> Unit,
    internal val onGroupSettings: () -> Unit,
    internal val onJobEmployeeSettings: () -> Unit,
    internal val onAllNewStoreSetupCompleted: () -> Unit,
    internal val onTaskSelected: (String) -> Unit,
    internal val onNotificationCenter: () -> Unit,
    internal val onRunningChangeRequested: (Boolean) -> Unit,
    internal val runProtectedOperation: (() -> Unit) -> Unit,
    internal val onHeaderScrollOffsetChanged: (Int) -> Int,
    internal val customerRepository: CustomerRepository,
    internal val customerProfileChangeRepository: CustomerProfileChangeRepository,
    internal val customerGroupRepository: CustomerGroupRepository,
    internal val storeBusinessRepository: StoreBusinessRepository,
    internal val storePaymentConfigurationRepository: StorePaymentConfigurationRepository,
    internal val handleTerminalApiFailure: (ApiException) -> Boolean,
    internal val onBottomSafeAreaVisibilityChanged: (visible: Boolean) -> Unit,
    internal val onPendingCollectionAccount: (PendingPaymentCustomer) -> Unit,
    internal val onPendingCollectionChanged: () -> Unit,
    internal val canDisplayReminders: () -> Boolean = { true },
    internal val onUpgrade: () -> Unit = {},
    internal val onUrgentNotice: (String, (Boolean) -> Unit) -> Unit = { _, _ -> },
    internal val onBusinessStatistics: () -> Unit = {},
    internal val onPendingTaskAssignments: () -> Unit = {},
    internal val onAllCustomers: () -> Unit = {},
    internal val homeBusinessRevision: () -> Long,
    internal val onHomeBusinessConfirmed: (StoreBusinessProcessData?, Long) -> Boolean,
    internal val onHomeReadFailed: () -> Unit,
    internal val onHomePopup: (StoreHomePopupData?) -> Unit = {},
    internal val onSupplementCustomer: (
        CustomerEditData,
        (CustomerEditData, (Result<CustomerEditData>) -> Unit) -> Unit,
        (CustomerEditData, (Result<Unit>) -> Unit) -> Unit
    ) -> Unit,
    internal val onShipmentMenuVisible: (visible: Boolean) -> Unit = {},
    internal val onShipmentMore: ((CustomerPageCreationRequest) -> Unit)? = null,
) : FrameLayout(context) {
    // Holds the loaded pending-payment work items, with a flag that tells an empty list after a
    // load apart from the initial empty list before any load.
    internal var pendingPayments = listOf<StorePurchaseEmptyBoxReleaseWorkItem>()
    internal var pendingPaymentsLoaded = false
    // Handles for in-flight pending-payment loads; the job is cancelled and cleared in release().
    internal var pendingPaymentsJob: Job? = null
    internal var pendingPaymentsRefreshAgain = false
    // Pending collections and the jobs that load and change them share this state with the
    // collection sheet handlers.
    internal var pendingCollections = listOf<StorePendingCollectionData>()
    internal var pendingCollectionsJob: Job? = null
    internal var pendingCollectionMutationJob: Job? = null
    internal var customerProfileChanges = listOf<CustomerProfileChangeData>()
    internal var customerProfileChangePollingJob: Job? = null
    internal var customerProfileChangeFetchJob: Job? = null
    // Counter kept alongside the profile-change polling, fetch and response jobs; all three jobs
    // are cancelled and cleared in release().
    internal var customerProfileChangeGeneration = 0L
    internal var customerProfileChangeResponseJob: Job? = null
    // Each of these job handles is cancelled and set back to null in release(), so a later release
    // finds nothing left running.
    internal var pendingPaymentInformationJob: Job? = null
    internal var pendingPaymentMethodChangeJob: Job? = null
    internal var pendingPaymentAmountChangeJob: Job? = null
    internal var pendingPaymentLedgerJob: Job? = null
    internal var pendingPaymentCancellationJob: Job? = null
    internal var retailJob: Job? = null
    internal var balanceJob: Job? = null
    // SupervisorJob keeps one failing child coroutine from cancelling its siblings. Main.immediate
    // runs work on the main thread without re-dispatching when already there. After release()
    // cancels it, this scope cannot launch again, so the view cannot be reused.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Shares the customer repository and flash callback with the page and accepts every
    // CustomerBusinessType; it is released in release().
    internal val customerProfileEditor = CustomerPageServerCoordinator(
        repository = customerRepository,
        onFlashMessage = onFlashMessage,
        readableTypes = CustomerBusinessType.entries
    )
    // Requires the application context to be ZendaLiaApplication to reach the realtime socket
    // client; the cast throws otherwise. Its unread count feeds the notice panel, clamped so that,
    // for example, 3000000000 becomes 2147483647.
    internal val publicAssistanceBanner = PublicAssistanceBanner(
        context,
        activeStoreId,
        customerRepository.api,
        (context.applicationContext as ZendaLiaApplication).appContainer.realtimeSocketClient,
        onBottomSafeAreaVisibilityChanged,
        activeAccountId,
        onUpgrade,
        onUrgentNotice,
        canDisplayReminders,
        { count, hasUnreadUrgent ->
            // The banner reports a Long count; clamp it to the Int range of the summary badge.
            setPlatformNotificationSummary(count.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), hasUnreadUrgent)
        }
    )
    internal val statisticsPanel = PageStatisticsPanel(context)
    // The tutorials action starts TutorialsActivity carrying the current accountId and storeId as
    // extras.
    internal val noticeHelpPanel = StoreNoticeHelpPanel(
        context = context,
        onNotificationCenter = onNotificationCenter,
        onTutorials = {
            context.startActivity(
                Intent(context, TutorialsActivity::class.java)
                    .putExtra("accountId", activeAccountId)
                    .putExtra("storeId", activeStoreId)
            )
        }
    )
    internal val quickActionsBar = PageQuickActionsBar(context)
    // Pending payments and collections are passed as direct method references. Profile changes,
    // task assignments, all customers and handover records are each wrapped in
    // runProtectedOperation first.
    internal val dashboardContent = StoreDashboardContent(
        context = context,
        storeId = activeStoreId,
        accountId = activeAccountId,
        onFlashMessage = onFlashMessage,
        onBasicSettings = onBasicSettings,
        onPaymentSettings = onPaymentSettings,
        onStoreInventory = onStoreInventory,
        onBusinessStatistics = onBusinessStatistics,
        onTodayProcesses = onTodayProcesses,
        onStoreBalanceDetails = onStoreBalanceDetails,
        onGroupSettings = onGroupSettings,
        onJobEmployeeSettings = onJobEmployeeSettings,
        onAllNewStoreSetupCompleted = onAllNewStoreSetupCompleted,
        onTaskSelected = onTaskSelected,
        onPendingPayments = this::openPendingPayments,
        onPendingCollections = this::openPendingCollections,
        onCustomerProfileChanges = {
            runProtectedOperation { openCustomerProfileChanges() }
        },
        onPendingTaskAssignments = {
            runProtectedOperation(onPendingTaskAssignments)
        },
        onAllCustomers = {
            runProtectedOperation(onAllCustomers)
        },
        onHandoverRecords = {
            runProtectedOperation {
                // Opens only when the user can manage payments and no handover dialog is showing.
                // A null dialog makes isShowing != true pass, while a showing one blocks repeated
                // taps from stacking dialogs.
                if (canManagePayments && handoverDialog?.isShowing != true) {
                    // When a handover is received, a user-initiated home refresh runs so the page
                    // reflects it.
                    handoverDialog = StaffHandoverDialog(
                        context = context,
                        api = customerRepository.api,
                        store = activeStoreId,
                        account = activeAccountId,
                        changed = { requestHomeRefresh(force = true) }
                    ).also { dialog -> dialog.show() }
                }
            }
        }
    )
    // One shared action dialog and one network progress dialog, both dismissed in release().
    internal val actionDialog = ActionMessageDialog(context)
    internal val networkDialog = NetworkConnectionProgressDialog(context)
    // Created on first access; release() touches it, which constructs it even if no payment was
    // started. When onLost fires, every payment sheet, the action dialog and the settlement
    // confirmation are closed so no payment step stays open.
    internal val paymentInterlock: PaymentInterlockController by lazy {
        PaymentInterlockController(
            api = customerRepository.api,
            mode = "STORE",
            onMessage = onFlashMessage,
            onLost = {
                pendingPaymentSheet.dismiss()
                paymentMethodSelectionSheet.dismiss()
                pendingPaymentAmountSheet.dismiss()
                paymentPreviewSheet.dismiss()
                actionDialog.dismiss()
                pendingPaymentSettlementCoordinator.dismissConfirmation()
            },
        )
    }
    // Closing this sheet hands the payment lock back through paymentInterlock, and its refresh
    // action re-fetches the list.
    internal val pendingPaymentSheet = StorePendingPaymentSheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
        onPaymentAction = this::handlePendingPaymentAction,
        onClosed = { paymentInterlock.release() },
        onRefresh = this::refreshPendingPaymentSheet
    )
    // Collection actions and the refresh action are routed to this view's own handlers.
    internal val pendingCollectionSheet = StorePendingCollectionSheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
        onAction = this::handlePendingCollectionAction,
        onMessage = onFlashMessage,
        onRefresh = this::openPendingCollections
    )
    internal val collectionMethodSheet = DeliveryCollectionMethodSheet(context)
    // Each action on a profile change runs through runProtectedOperation, and closing the sheet
    // cancels the ongoing profile-change read.
    internal val customerProfileChangeSheet = CustomerProfileChangeSheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
        onAction = { action, change ->
            runProtectedOperation { handleCustomerProfileChangeAction(action, change) }
        },
        onMessage = onFlashMessage,
        onClosed = { cancelCustomerProfileChangeRead() }
    )
    internal val pendingPaymentAmountSheet = StorePendingPaymentAmountSheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
    )
    internal val paymentPreviewSheet = PurchaseCustomerPaymentPreviewSheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
        onFlashMessage = onFlashMessage,
    )
    internal val paymentMethodSelectionSheet = DeliveryPaymentMethodSelectionSheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
    )
    internal val pendingCollectionAdjustmentSheet = CustomerDeliveryAdjustmentSheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
    )
    internal val pendingCollectionDepositSheet = HalfHeightInputSheet(context, onBottomSafeAreaVisibilityChanged)
    // canManagePayments is re-evaluated on every use and needs permission, a running store,
    // allowed state changes and an active interlock. Because && short-circuits, requireActive() is
    // called only after the first three checks pass. stockCount resolves the available balance
    // against the latest inventory values.
    internal val pendingPaymentSettlementCoordinator = StorePendingPaymentSettlementCoordinator(
        context = context,
        repository = customerRepository,
        canSettle = { canManagePayments && isRunning && stateChangesAllowed && paymentInterlock.requireActive() },
        blockedMessage = { paymentBlockMessage },
        availableBalance = { value ->
            resolveStorePendingPaymentAvailableBalance(currentInventoryValues, value)
        },
        handleTerminalApiFailure = handleTerminalApiFailure,
        onFlashMessage = onFlashMessage,
        onSettled = this::handlePendingPaymentSettled,
        onRefreshRequired = this::refreshPendingPaymentSheet,
        navigationHost = {
            checkNotNull(pendingPaymentSheet.window)
        },
    )
    internal val temporaryBalanceDialog = StoreAccountBalanceSheet(context, onBottomSafeAreaVisibilityChanged)
    // Each open loads a fresh inventory snapshot for the active store. Only ApiException failures
    // reach the host's terminal handler; any other exception yields false.
    internal val currentInventorySheet = StoreCurrentInventorySheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
        loadSnapshot = { storeBusinessRepository.loadCurrentInventorySnapshot(activeStoreId) },
        onTerminalFailure = { exception -> exception is ApiException && handleTerminalApiFailure(exception) }
    )
    internal val retailSheet = StoreRetailSheet(context, onBottomSafeAreaVisibilityChanged)
    // A created shipment invalidates the home page so it reloads, and a failed submit shows an
    // error flash.
    internal val shipmentFlow = StoreShipmentCoordinator(
        context = context,
        customers = customerRepository,
        business = storeBusinessRepository,
        safeArea = onBottomSafeAreaVisibilityChanged,
        menuVisible = onShipmentMenuVisible,
        more = onShipmentMore,
        saved = { invalidateHomePage() },
        failed = {
            onFlashMessage(R.string.store_shipment_submit_failed, MessageType.ERROR)
        }
    )
    // The labels are fetched by child index, which depends on createRefreshStateView adding the
    // state label first and the time label second.
    internal val refreshStateView = createRefreshStateView()
    internal val refreshStateLabel = refreshStateView.getChildAt(0) as TextView
    internal val refreshTimeLabel = refreshStateView.getChildAt(1) as TextView
    // Order on screen is statistics, notices, quick actions, refresh indicator, dashboard. The
    // indicator starts at zero height and is grown by updateRefreshIndicator while the user pulls.
    // The banner is attached to the statistics panel before the panel is added.
    internal val pageContent = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        clipChildren = false
        statisticsPanel.setSupplementaryRow(publicAssistanceBanner)
        addView(statisticsPanel, matchWidthWrapHeightParams())
        addView(noticeHelpPanel, matchWidthWrapHeightParams())
        addView(quickActionsBar, matchWidthWrapHeightParams())
        addView(refreshStateView, LayoutParams(LayoutParams.MATCH_PARENT, 0))
        addView(dashboardContent, matchWidthWrapHeightParams())
    }
    // Fills the viewport even when content is short, and turns off the overscroll glow so only the
    // custom pull refresh gives feedback.
    internal val scrollView = PagePullRefreshScrollView(context).apply {
        isFillViewport = true
        overScrollMode = OVER_SCROLL_NEVER
        clipChildren = false
        addView(pageContent, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }
    // Set by performTitleRefresh and cleared once in performPullRefresh, so only a title-bar
    // refresh shows the completion tip.
    internal var titleRefreshFeedbackPending = false
    // Changed only through setBusinessState; it drives the run quick action, the locked actions
    // and the payment gate.
    var isRunning = false
        private set
    // Starts not running and still verifying, so state-changing actions stay blocked until the
    // host supplies a state.
    private var verifiedBusinessState = StoreBusinessUiState(
        running = false,
        verificationStatus = BusinessVerificationStatus.VERIFYING,
    )
    // Set to the construction time and updated only after a pull refresh that applied data; it is
    // shown as HH:mm:ss in the indicator.
    internal var lastRefreshTime = formatCurrentTime()
    internal var homePage: StoreHomePageData? = null
    internal var currentInventoryValues: StoreInventoryValuesData? = null
    internal val homeRepository = StoreHomePageRepository(customerRepository.api, activeStoreId)
    internal var homeReadJob: Job? = null
    internal var activityReadJob: Job? = null
    private var handoverDialog: StaffHandoverDialog? = null
    internal var homeGeneration = 0L
    internal val homeReadCallbacks = mutableListOf<(Boolean) -> Unit>()
    internal var homeDirty = true
    internal var activityItems = listOf<StoreActivitySummaryData>()
    internal var activityNextCursor: String? = null
    // Stays false until init has run, so onVisibilityChanged calls made during setup do not cancel
    // reads.
    private var homeLifecycleReady = false
    // Limits the verification-failed warning to one showing until the state becomes VERIFIED
    // again.
    private var connectionWarningShown = false

    // Polls the home page while the realtime socket is not connected.
    private val silentRefresh = object : Runnable {
        // Refreshes only when the page is shown, the app is in the foreground and the account
        // socket is disconnected. It then always reposts itself 60000 ms (one minute) later while
        // attached, whether or not it refreshed.
        override fun run() {
            if (isShown && OnlineRefreshBindings.isForeground(context) &&
                !(context.applicationContext as ZendaLiaApplication).appContainer.realtimeSocketClient.accountConnected
            ) {
                requestHomeRefresh()
            }
            if (isAttachedToWindow) postDelayed(this, 60000L)
        }
    }

    // Computed on every read, so a permission change takes effect at the next check without any
    // cached value.
    internal val canManagePayments: Boolean
        get() = canManageStorePayments(context, activeStoreId)

    internal val stateChangesAllowed: Boolean
        get() = verifiedBusinessState.stateChangesAllowed

    // Uses the specific block reason for the current verified state, or the generic unavailable
    // message when there is none.
    internal val operationBlockMessage: Int
        get() = businessOperationBlockReason(verifiedBusinessState) ?: R.string.store_operation_unavailable

    // A missing payment permission takes priority over any business-state reason.
    internal val paymentBlockMessage: Int
        get() = if (!canManagePayments) R.string.store_payment_permission_required else operationBlockMessage

    // Returns the primary action view only while the store is stopped, and null once it runs.
    internal val approvalGuideBusinessAction: View?
        get() = quickActionsBar.primaryActionView.takeIf { !isRunning }

    // Scroll listening, the maximum-scroll limit and pull-refresh callbacks are wired here. The
    // pull refresh is wrapped in runProtectedOperation, and homeLifecycleReady is set last so
    // visibility handling waits for a finished setup.
    init {
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        addView(scrollView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        statisticsPanel.setDeliveryStyle(enabled = true, gradientHeader = true)
        refreshStatistics()
        refreshQuickActions()
        updateRefreshIndicator(0, PullRefreshState.IDLE)
        scrollView.setMaximumScrollProvider(this::calculateMaximumScroll)
        scrollView.setOnScrollChangeListener { _, _, _, _, _ ->
            updateScrollEffects()
        }
        scrollView.setPullRefreshCallbacks(this::updateRefreshIndicator) {
            runProtectedOperation(this::performPullRefresh)
        }
        startCustomerProfileChangeSync()
        homeLifecycleReady = true
    }

    // Removing any queued copy before posting keeps detach and reattach cycles from running two
    // polling loops at once.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        removeCallbacks(silentRefresh)
        postDelayed(silentRefresh, 60000L)
    }

    // Stops polling, home reads and the shipment flow before the view leaves the window.
    override fun onDetachedFromWindow() {
        removeCallbacks(silentRefresh)
        cancelHomeReads()
        shipmentFlow.onHostHidden()
        super.onDetachedFromWindow()
    }

    // isShown is false when this view or any ancestor is hidden, so hiding a parent also stops
    // home reads and the shipment flow.
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (homeLifecycleReady && !isShown) {
            cancelHomeReads()
            shipmentFlow.onHostHidden()
        }
    }

    internal fun pauseHomeReads() {
        cancelHomeReads()
    }

    // Employees never see the new-store setup, whatever the host passes.
    fun setNewStoreSetupRequired(required: Boolean) {
        dashboardContent.setNewStoreSetupRequired(required && !isEmployeeContext(context))
    }

    fun setNewStoreSetupCompletionStates(
        basicSettingsCompleted: Boolean,
        storeInventoryCompleted: Boolean,
    ) {
        dashboardContent.setNewStoreSetupCompleted(
            NewStoreSetupKind.BASIC_SETTINGS,
            basicSettingsCompleted
        )
        dashboardContent.setNewStoreSetupCompleted(
            NewStoreSetupKind.STORE_INVENTORY,
            storeInventoryCompleted
        )
    }

    internal fun markNewStoreSetupCompleted(kind: NewStoreSetupKind) {
        dashboardContent.setNewStoreSetupCompleted(kind, completed = true)
    }

    internal fun setNewStoreSetupCompleted(kind: NewStoreSetupKind, completed: Boolean) {
        dashboardContent.setNewStoreSetupCompleted(kind, completed)
    }

    // Stores the values used by the statistics and the settlement stock check, then redraws the
    // statistics; null clears the stock figures.
    internal fun setInventoryValues(values: StoreInventoryValuesData?) {
        currentInventoryValues = values
        refreshStatistics()
    }

    fun setPlatformNotificationSummary(count: Int, hasUnreadUrgent: Boolean) {
        noticeHelpPanel.setNotificationSummary(count, hasUnreadUrgent)
    }

    // Refreshes the handover dialog's pending list when one exists, then the home page.
    internal fun refreshOnlineData() {
        handoverDialog?.refreshPending()
        requestHomeRefresh()
    }

    // A state set by the host is always treated as verified.
    fun setRunningState(running: Boolean, announce: Boolean) {
        setBusinessState(
            StoreBusinessUiState(
                running = running,
                verificationStatus = BusinessVerificationStatus.VERIFIED,
            ),
            announce,
        )
    }

    // changed is read before isRunning is overwritten. Example: stopped to running with announce
    // true animates the unlock and flashes the running tip, while running to running flashes
    // nothing. A failed verification warns once, and only when the page is shown and in the
    // foreground; offline, the flag is still set, so the warning is skipped until a VERIFIED state
    // resets it. VERIFYING leaves the flag alone.
    internal fun setBusinessState(state: StoreBusinessUiState, announce: Boolean) {
        val changed = isRunning != state.running
        isRunning = state.running
        verifiedBusinessState = state
        if (state.verificationStatus == BusinessVerificationStatus.VERIFIED) {
            connectionWarningShown = false
        } else if (
            state.verificationStatus == BusinessVerificationStatus.VERIFICATION_FAILED &&
            !connectionWarningShown &&
            isShown &&
            OnlineRefreshBindings.isForeground(context)
        ) {
            connectionWarningShown = true
            if (OnlineNetworkState.available.value) {
                onFlashMessage(R.string.store_business_verification_failed, MessageType.WARNING)
            }
        }
        refreshQuickActions(animateUnlock = state.running && changed && announce)
        if (announce && changed) {
            onFlashMessage(
                if (state.running) R.string.status_store_running else R.string.status_store_stopped,
                MessageType.TIP
            )
        }
    }

    // Cancels home reads and the known jobs, releases the editor, settlement coordinator and
    // interlock, then cancels the whole scope so any remaining child coroutine also stops. Only
    // after that are every dialog and sheet dismissed and the shipment flow closed.
    fun release() {
        cancelHomeReads()
        pendingPaymentsJob?.cancel()
        pendingPaymentsJob = null
        pendingCollectionsJob?.cancel()
        pendingCollectionsJob = null
        pendingCollectionMutationJob?.cancel()
        pendingCollectionMutationJob = null
        customerProfileChangePollingJob?.cancel()
        customerProfileChangePollingJob = null
        customerProfileChangeFetchJob?.cancel()
        customerProfileChangeFetchJob = null
        customerProfileChangeResponseJob?.cancel()
        customerProfileChangeResponseJob = null
        customerProfileEditor.release()
        pendingPaymentInformationJob?.cancel()
        pendingPaymentInformationJob = null
        pendingPaymentMethodChangeJob?.cancel()
        pendingPaymentMethodChangeJob = null
        pendingPaymentAmountChangeJob?.cancel()
        pendingPaymentAmountChangeJob = null
        pendingPaymentCancellationJob?.cancel()
        pendingPaymentCancellationJob = null
        retailJob?.cancel()
        retailJob = null
        balanceJob?.cancel()
        balanceJob = null
        pendingPaymentSettlementCoordinator.release()
        paymentInterlock.release()
        scope.cancel()
        actionDialog.dismiss()
        networkDialog.dismiss()
        pendingPaymentSheet.dismiss()
        handoverDialog?.dismiss()
        handoverDialog = null
        pendingCollectionSheet.dismiss()
        collectionMethodSheet.dismiss()
        customerProfileChangeSheet.dismiss()
        pendingPaymentAmountSheet.dismiss()
        paymentPreviewSheet.dismiss()
        paymentMethodSelectionSheet.dismiss()
        pendingCollectionAdjustmentSheet.dismiss()
        pendingCollectionDepositSheet.dismiss()
        temporaryBalanceDialog.dismiss()
        currentInventorySheet.dismiss()
        retailSheet.dismiss()
        shipmentFlow.close()
    }

    // Resets the host header offset, then updates the sticky bar now if the dashboard has been
    // measured, or after the next layout pass otherwise, and asks for a home refresh.
    fun syncHeaderScrollState() {
        onHeaderScrollOffsetChanged(0)
        if (isLaidOut && dashboardContent.height != 0) updateScrollEffects() else post { updateScrollEffects() }
        requestHomeRefresh()
    }

    // Keeps the quick actions bar pinned at the top once scrolled past. Example: bar top 400,
    // bottom 480, content height 2000, scrollY 600 gives maxSticky 1520 and sticky 200, so the bar
    // shifts down 200 px and gains an 8 dp shadow.
    internal fun updateScrollEffects() {
        val maxSticky = (pageContent.height - quickActionsBar.bottom).coerceAtLeast(0)
        val sticky = (scrollView.scrollY - quickActionsBar.top).coerceIn(0, maxSticky)
        quickActionsBar.translationY = sticky.toFloat()
        quickActionsBar.elevation = if (sticky > 0) dp(8).toFloat() else 0f
    }

    // Limits scrolling so the last dashboard content stops above an 84 dp bottom reserve. Example
    // at density 1: height 1800 leaves 1716 usable; dashboard top 900 plus last bottom 1500 gives
    // 2400, so the maximum is 684. It returns 0 before layout or when there is no last content.
    private fun calculateMaximumScroll(): Int {
        if (!isLaidOut || height <= 0) {
            return 0
        }
        val lastContentBottom = dashboardContent.lastContentBottom ?: return 0
        val bottomNavigationReserve = dp(84)
        val lastActionBottom = dashboardContent.top + lastContentBottom
        val usableHeight = height - bottomNavigationReserve
        return (scrollView.top + lastActionBottom - usableHeight).coerceAtLeast(0)
    }

    // The bold state label and the smaller time label are added in that fixed order, which the
    // label fields rely on.
    private fun createRefreshStateView(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(16), dp(6), dp(16), dp(6))
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        clipChildren = true
        addView(
            TextView(context).apply {
                gravity = Gravity.CENTER
                textSize = 14f
                setTextColor(context.getColor(R.color.delivery_control_navy))
                setTypeface(typeface, Typeface.BOLD)
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        )
        addView(
            TextView(context).apply {
                gravity = Gravity.CENTER
                textSize = 12f
                setTextColor(context.getColor(R.color.secondary_text))
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(2)
            }
        )
    }

    // Reassigns layoutParams only when the height really changes, to avoid needless relayouts.
    // READY and REFRESHING get their own hints, and every other state shows the pull hint. At zero
    // height the view becomes INVISIBLE rather than GONE.
    private fun updateRefreshIndicator(visibleHeight: Int, state: PullRefreshState) {
        val params = refreshStateView.layoutParams as? LinearLayout.LayoutParams ?: return
        if (params.height != visibleHeight) {
            params.height = visibleHeight
            refreshStateView.layoutParams = params
        }
        refreshStateLabel.setText(
            when (state) {
                PullRefreshState.READY -> R.string.delivery_release_refresh_hint
                PullRefreshState.REFRESHING -> R.string.delivery_refreshing_hint
                else -> R.string.delivery_pull_refresh_hint
            }
        )
        refreshTimeLabel.text = context.getString(R.string.delivery_last_refresh_time, lastRefreshTime)
        refreshStateView.visibility = if (visibleHeight > 0) VISIBLE else INVISIBLE
        updateScrollEffects()
    }

    // Completion waits 650 ms before it runs. The timestamp and the title tip are used only when
    // the refresh applied data, while the indicator always finishes, so a failed refresh still
    // collapses.
    private fun performPullRefresh() {
        requestHomeRefresh(force = true) { applied ->
            postDelayed({
                if (applied) lastRefreshTime = formatCurrentTime()
                updateRefreshIndicator(scrollView.currentPullHeight, PullRefreshState.REFRESHING)
                scrollView.finishRefresh()
                if (titleRefreshFeedbackPending) {
                    titleRefreshFeedbackPending = false
                    if (applied) onFlashMessage(R.string.store_refresh_completed, MessageType.TIP)
                }
            }, 650L)
        }
    }

    // A new formatter is made on each call in the default locale with a 24-hour clock.
    private fun formatCurrentTime(): String =
        SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())

    private fun refreshStatistics() {
        statisticsPanel.showStatistics(createStatistics())
    }

    // Inventory counts arrive as strings; any value that is not numeric becomes null rather than
    // failing.
    private fun createStatistics(): List<PageStatisticItem> {
        val stock = currentInventoryValues?.currentBoxes?.toLongOrNull()
        val emptyBoxes = currentInventoryValues?.currentEmptyBoxes?.toLongOrNull()
        return createStoreStatistics(
            context,
            StoreStatistics(
                stock,
                emptyBoxes,
                homePage?.inProgressTaskCount,
                homePage?.reviewedTaskCount,
            )
        )
    }

    // Rebuilds the actions so the run button matches isRunning, and locks the business actions
    // while the store is stopped.
    private fun refreshQuickActions(animateUnlock: Boolean = false) {
        quickActionsBar.showActions(createQuickActions())
        quickActionsBar.setBusinessActionsLocked(!isRunning, animateUnlock)
    }

    private fun createQuickActions(): List<IconTextAction> = listOf(
        IconTextAction(R.drawable.ic_store, R.color.delivery_control_navy, context.getString(R.string.action_store_retail)) {
            runProtectedOperation { openRetail() }
        },
        IconTextAction(R.drawable.ic_delivery, R.color.delivery_control_navy, context.getString(R.string.action_store_shipment)) {
            runProtectedOperation { openShipment() }
        },
        IconTextAction(R.drawable.ic_action_store_balance, R.color.delivery_customer_empty_value, context.getString(R.string.action_store_balance)) {
            runProtectedOperation { openBalance() }
        },
        createRunQuickAction(),
    )

    // The icon and label are fixed when the action list is built, which is why refreshQuickActions
    // rebuilds the list on each state change.
    private fun createRunQuickAction() = IconTextAction(
        iconRes = if (isRunning) R.drawable.ic_action_store_pause else R.drawable.ic_action_delivery_start,
        tintColorRes = R.color.delivery_start,
        label = context.getString(if (isRunning) R.string.action_stop_store else R.string.action_start_store),
        onClick = { runProtectedOperation { toggleRunning() } }
    )

    // Does not flip isRunning itself. It asks the host, and the new state comes back through
    // setRunningState or setBusinessState; while changes are blocked it only shows the reason.
    private fun toggleRunning() {
        if (!stateChangesAllowed) {
            onFlashMessage(
                businessOperationBlockReason(verifiedBusinessState, false) ?: R.string.store_operation_unavailable,
                MessageType.WARNING
            )
            return
        }
        onRunningChangeRequested(!isRunning)
    }

    // Supplies the host's title bar with one refresh button, guarded by runProtectedOperation.
    fun createTitleActions(): List<PageTitleAction> = listOf(
        PageTitleAction(
            iconRes = R.drawable.ic_action_refresh,
            tintColorRes = R.color.navigation_unselected,
            label = context.getString(R.string.action_refresh),
            onClick = { runProtectedOperation { performTitleRefresh() } }
        )
    )

    // Scrolls to the top so the refresh indicator is in view. The feedback flag is set before
    // beginRefresh so the completion path in performPullRefresh can show the completed tip.
    private fun performTitleRefresh() {
        scrollView.scrollTo(0, 0)
        updateScrollEffects()
        titleRefreshFeedbackPending = true
        scrollView.beginRefresh()
    }

}
