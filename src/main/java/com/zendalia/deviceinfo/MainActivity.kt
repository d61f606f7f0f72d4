/*
 * The main screen after sign-in. It holds the five tab pages (delivery, purchase, store, customer
 * and management), the title bar, the floating bottom navigation, the full-screen detail page, the
 * flash messages and the quick-actions bar, and builds every page and coordinator that works on
 * them for the account and store the launching intent names. onCreate refuses an intent without a
 * valid entry proof, builds the session access controller and then the shell, and selects the
 * first tab the session allows. The tab, title and menu routing lives in MainActivityNavigation;
 * access changes in MainActivityAccessKt; results go through dispatchMainActivityResult and
 * dispatchMainPermissionResult.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.zendalia.deviceinfo.auth.AuthCoordinator
import com.zendalia.deviceinfo.auth.MainEntryProof
import com.zendalia.deviceinfo.data.OnlineReadScope
import com.zendalia.deviceinfo.data.OnlineDataSignals
import com.zendalia.deviceinfo.data.PendingCustomerMode
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.parseEmployeeAccess
import com.zendalia.deviceinfo.navigation.AppPermission
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.CustomerBusinessType
import com.zendalia.deviceinfo.ui.CustomerPageView
import com.zendalia.deviceinfo.ui.DeliveryHeaderCompactController
import com.zendalia.deviceinfo.ui.DeliveryHomePageView
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.FlashMessageOverlay
import com.zendalia.deviceinfo.ui.LiquidGlassBottomNavigation
import com.zendalia.deviceinfo.ui.ManagementPageView
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.NavigationItem
import com.zendalia.deviceinfo.ui.NewStoreSetupKind
import com.zendalia.deviceinfo.ui.PageQuickActionsBar
import com.zendalia.deviceinfo.ui.PageStatisticsPanel
import com.zendalia.deviceinfo.ui.PageTitleBar
import com.zendalia.deviceinfo.ui.PendingPaymentCustomerAction
import com.zendalia.deviceinfo.ui.PublicAssistanceBanner
import com.zendalia.deviceinfo.ui.PurchasePageView
import com.zendalia.deviceinfo.ui.StoreCurrentInventorySheet
import com.zendalia.deviceinfo.ui.StorePageView
import com.zendalia.deviceinfo.ui.TemporaryBalanceDialog
import com.zendalia.deviceinfo.ui.customerPageBusinessTypes
import com.zendalia.deviceinfo.ui.customerPageHasStoreManagement
import com.zendalia.deviceinfo.ui.employeeAccessContext
import com.zendalia.deviceinfo.ui.setBottomSafeAreaOverlayVisible

class MainActivity : Activity() {
    internal var selectedNavigationItem: NavigationItem? = null
    internal var storeDetailRequiresAccess = false
    internal lateinit var activeStoreId: String
    private lateinit var activeAccountId: String

    /** The visible delivery header decides first; otherwise the realtime task list. */
    internal val isDeliveryRunning: Boolean get() = deliveryRunningFromPageOrSnapshot()
    internal val isStoreBusinessRunning: Boolean
        get() = hasRealtimeUiCoordinator() && realtimeUiCoordinator.isBusinessRunning

    private lateinit var topSafeArea: View
    private lateinit var pageTitleBar: PageTitleBar
    private lateinit var bottomSafeAreaBackground: View
    internal lateinit var contentHost: FrameLayout
    internal lateinit var bottomNavigation: LiquidGlassBottomNavigation
    internal lateinit var detailPageView: DetailPageView
    internal lateinit var flashMessageOverlay: FlashMessageOverlay
    internal lateinit var pageQuickActionsBar: PageQuickActionsBar
    internal lateinit var deliveryHomePageView: DeliveryHomePageView
    internal lateinit var purchasePageView: PurchasePageView
    internal lateinit var storePageView: StorePageView
    internal lateinit var customerPageDelegate: Lazy<CustomerPageView>
    internal val customerPageView: CustomerPageView get() = customerPageDelegate.value
    internal lateinit var managementPageView: ManagementPageView

    internal lateinit var sessionAccessController: MainSessionAccessController
    internal lateinit var pageTitleCoordinator: MainPageTitleCoordinator
    internal lateinit var businessHeaderCompactController: DeliveryHeaderCompactController
    internal lateinit var deliveryActions: MainDeliveryActions
    internal lateinit var mainPageRestorationPreferences: MainPageRestorationPreferences
    internal var onlineRefreshController: MainOnlineRefreshController? = null
    internal lateinit var customerDeliveryWorklistCoordinator: CustomerDeliveryWorklistCoordinator
    internal lateinit var realtimeUiCoordinator: MainRealtimeUiCoordinator
    internal lateinit var detailPageCoordinator: MainDetailPageCoordinator
    internal lateinit var storeSetupSheetCoordinator: StoreSetupSheetCoordinator
    internal lateinit var storeInventoryPageCoordinator: StoreInventoryPageCoordinator
    internal lateinit var storeDataSheetDelegate: Lazy<StoreCurrentInventorySheet>
    internal val storeDataSheet: StoreCurrentInventorySheet get() = storeDataSheetDelegate.value
    internal lateinit var paymentManagementPageCoordinator: PaymentManagementPageCoordinator
    internal lateinit var jobEmployeeManagementPageCoordinator: JobEmployeeManagementPageCoordinator
    internal lateinit var helpFeedbackPageCoordinator: HelpFeedbackPageCoordinator
    internal lateinit var storeAdministratorPageCoordinator: StoreAdministratorPageCoordinator
    internal lateinit var storePopupMessageCoordinator: StorePopupMessageCoordinator
    internal lateinit var businessOpeningCheckPageCoordinator: BusinessOpeningCheckPageCoordinator
    internal lateinit var businessClosingPageCoordinator: BusinessClosingPageCoordinator

    private lateinit var imagePicker: MainImagePickerController
    private lateinit var storeBusinessProcessCoordinator: StoreBusinessProcessCoordinator
    private lateinit var taskRunStartCoordinator: TaskRunStartCoordinator
    private lateinit var storeCompletedProcessPageCoordinator: StoreCompletedProcessPageCoordinator
    private lateinit var storeDailyBalancePageCoordinator: StoreDailyBalancePageCoordinator
    private lateinit var businessStatisticsPageCoordinator: BusinessStatisticsPageCoordinator
    private lateinit var customerGroupManagementPageCoordinator: CustomerGroupManagementPageCoordinator
    private lateinit var verificationActions: AuthCoordinator
    private var shellCreated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val accountId = intent.getStringExtra(SessionNavigation.EXTRA_USER_ID)
        val storeId = intent.getStringExtra(SessionNavigation.EXTRA_ACTIVE_STORE_ID)
        // Only SessionNavigation's APP_HOME route issues a proof for this user and store; anything
        // else, such as a restart after the process died, goes back through login.
        if (accountId.isNullOrBlank() || storeId.isNullOrBlank() ||
            !MainEntryProof.accepts(intent.getStringExtra(MainEntryProof.EXTRA), accountId, storeId)
        ) {
            SessionNavigation.openLogin(this)
            return
        }
        activeAccountId = accountId
        activeStoreId = storeId
        topSafeArea = View(this)
        pageTitleBar = PageTitleBar(this)
        contentHost = FrameLayout(this)
        detailPageView = DetailPageView(this)
        bottomNavigation = LiquidGlassBottomNavigation(this)
        pageQuickActionsBar = PageQuickActionsBar(this)
        bottomSafeAreaBackground = View(this).apply {
            setBackgroundColor(getColor(R.color.card_background))
            visibility = View.GONE
        }
        // Messages float just below the title bar, over the page or the detail page alike.
        flashMessageOverlay = FlashMessageOverlay(this, pageTitleBar) { pageTitleBar.height }
        sessionAccessController = MainSessionAccessController(
            this,
            appContainer().sessionRepository,
            intent,
            { required -> storePageView.setNewStoreSetupRequired(required) },
            { completion -> storePageView.applySetupCompletion(completion) },
            { text, type -> flashMessageOverlay.showMessage(text, type) },
            OnCreateSafeArea(this),
            OnCreateSessionNavigation(this),
        )
        createAppShell()
        shellCreated = true
    }

    private fun createAppShell() {
        val container = appContainer()
        val access = parseEmployeeAccess(intent.getStringExtra(SessionNavigation.EXTRA_EMPLOYEE_ACCESS))
        val customerRepository = container.customerRepository(activeAccountId, activeStoreId)
        mainPageRestorationPreferences = MainPageRestorationPreferences(this, activeAccountId, activeStoreId)
        imagePicker = MainImagePickerController(this)
        storeDataSheetDelegate = lazy {
            StoreCurrentInventorySheet(
                this,
                StoreDataSheetSafeArea(this),
                { loadStoreCurrentInventory() },
                { error -> error is ApiException && sessionAccessController.handleTerminalApiFailure(error) },
            )
        }
        storePopupMessageCoordinator = StorePopupMessageCoordinator(
            container.storePopupMessageRepository,
            ActionMessageDialog(this),
            { storePageView.isShown },
            { detailPageView.isPageVisible },
            StorePopupMessageHandleTerminalApiFailureReference(sessionAccessController),
            CreateAppShell8FlashMessage(flashMessageOverlay),
        )
        val temporaryBalanceDialog = TemporaryBalanceDialog(this, TemporaryBalanceSetHalfHeightBottomSafeAreaVisibleReference(this))
        storeSetupSheetCoordinator = StoreSetupSheetCoordinator(
            this,
            StoreSetupSheetSetHalfHeightBottomSafeAreaVisibleReference(this),
            { text, type -> flashMessageOverlay.showMessage(text, type) },
            container.storeBusinessRepository,
            activeStoreId,
        ) { kind -> storePageView.markNewStoreSetupCompleted(kind) }
        purchasePageView = PurchasePageView(
            context = this,
            initialGroup = mainPageRestorationPreferences.loadPurchaseGroup(),
            onGroupSelected = SavePurchaseGroupReference(mainPageRestorationPreferences),
            onStateChanged = RefreshPurchaseTitleReference(this),
            onRunningChangeRequested = { running -> realtimeUiCoordinator.requestTaskState("PURCHASE", running) },
            onFlashMessage = { messageRes, type -> showFlashMessage(messageRes, type) },
            onTimedFlashMessage = { text, type, duration -> flashMessageOverlay.showMessage(text, type, duration) },
            runProtectedOperation = { action -> sessionAccessController.runProtectedOperation(action) },
            onAddCustomer = { openBusinessQuickCustomer(CustomerBusinessType.PURCHASE) },
            onHeaderScrollOffsetChanged = PurchasePageUpdateBusinessHeaderForScrollReference(this),
            customerRepository = customerRepository,
            businessRepository = container.storeBusinessRepository,
            activeStoreId = activeStoreId,
            onCustomerProfileUpdated = ::applyCustomerProfileUpdate,
            onCustomerTaskSnapshotInvalidated = ::invalidateCustomerTaskSnapshots,
            handleTerminalApiFailure = PurchasePageHandleTerminalApiFailureReference(sessionAccessController),
            onViewCustomerDetails = { customerId -> customerPageView.openCustomerDetails(customerId) },
            onSubmitEmptyBoxRelease = { input, done -> realtimeUiCoordinator.submitPurchaseEmptyBoxRelease(input, done) },
            onChangeReleasedEmptyBoxes = { input, done -> realtimeUiCoordinator.changePurchaseEmptyBoxReleaseEmptyBoxes(input, done) },
            onChangePendingPaymentMethod = { input, done -> realtimeUiCoordinator.changePurchasePrepaymentMethod(input, done) },
            onSubmitTemporaryBalance = { input, done -> realtimeUiCoordinator.submitPurchaseTemporaryBalance(input, done) },
            activeAccountId = activeAccountId,
            onBottomSafeAreaVisibilityChanged = PurchasePageSetHalfHeightBottomSafeAreaVisibleReference(this),
            requestImage = PurchasePageRequestImageReference(imagePicker),
            canDisplayReminders = ::canDisplayReminders,
            onUpgrade = { detailPageCoordinator.showSoftwareVersion() },
            onUrgentNotice = { key, done -> realtimeUiCoordinator.openPlatformNotificationByKey(key, done) },
        )
        storeBusinessProcessCoordinator = StoreBusinessProcessCoordinator(
            this,
            container.sessionRepository,
            container.storeProcessRepository,
            container.storeRealtimeRepository,
            activeAccountId,
            activeStoreId,
            StoreBusinessProcessShowMessageReference(flashMessageOverlay),
        ) { state, announce -> realtimeUiCoordinator.handleBusinessState(state, announce) }
        taskRunStartCoordinator = TaskRunStartCoordinator(
            this,
            activeAccountId,
            activeStoreId,
            intent.getStringExtra(SessionNavigation.EXTRA_ACTIVE_STORE_NAME).orEmpty(),
            container.storeRealtimeRepository,
            container.sessionRepository,
            TaskRunStartSetHalfHeightBottomSafeAreaVisibleReference(this),
            TaskRunStartShowMessageReference(flashMessageOverlay),
            { task -> realtimeUiCoordinator.navigateToRunningTask(task) },
        ) { customerDeliveryWorklistCoordinator.refresh(showProgress = false) }
        storePageView = StorePageView(
            context = this,
            activeStoreId = activeStoreId,
            activeAccountId = activeAccountId,
            onFlashMessage = RunProtectedFeedbackReference(sessionAccessController),
            onBasicSettings = {
                sessionAccessController.runProtectedOperation(ShowBasicSettingsReference(storeSetupSheetCoordinator))
            },
            onPaymentSettings = { paymentManagementPageCoordinator.show() },
            onStoreInventory = {
                sessionAccessController.runProtectedOperation(ShowStoreInventoryReference(storeSetupSheetCoordinator))
            },
            onTodayProcesses = {
                sessionAccessController.runProtectedOperation(ShowStoreCompletedProcessPageReference(storeCompletedProcessPageCoordinator))
            },
            onStoreBalanceDetails = {
                sessionAccessController.runProtectedOperation(ShowStoreDailyBalancePageReference(storeDailyBalancePageCoordinator))
            },
            onGroupSettings = { customerGroupManagementPageCoordinator.show() },
            onJobEmployeeSettings = { jobEmployeeManagementPageCoordinator.show() },
            onAllNewStoreSetupCompleted = { sessionAccessController.completeStoreSetup(activeStoreId) },
            onTaskSelected = { taskKey -> realtimeUiCoordinator.showTaskDetailByKey(taskKey, showsRouteView = true) },
            onNotificationCenter = { realtimeUiCoordinator.showNotificationCenter() },
            // Opening goes through the opening check page and closing through the closing page.
            onRunningChangeRequested = { running ->
                if (running) businessOpeningCheckPageCoordinator.show() else businessClosingPageCoordinator.show()
            },
            runProtectedOperation = StorePageRunProtectedOperationReference(sessionAccessController),
            onHeaderScrollOffsetChanged = StorePageUpdateBusinessHeaderForScrollReference(this),
            customerRepository = customerRepository,
            customerProfileChangeRepository = container.customerProfileChangeRepository,
            customerGroupRepository = container.customerGroupRepository,
            storeBusinessRepository = container.storeBusinessRepository,
            storePaymentConfigurationRepository = container.storePaymentConfigurationRepository,
            handleTerminalApiFailure = StorePageHandleTerminalApiFailureReference(sessionAccessController),
            onBottomSafeAreaVisibilityChanged = StorePageSetHalfHeightBottomSafeAreaVisibleReference(this),
            onPendingCollectionAccount = { customer ->
                customerDeliveryWorklistCoordinator.handlePaymentAction(PendingPaymentCustomerAction.VIEW_ACCOUNT, customer)
            },
            onPendingCollectionChanged = { OnlineDataSignals.invalidate(setOf(OnlineReadScope.DELIVERY)) },
            canDisplayReminders = ::canDisplayReminders,
            onUpgrade = { detailPageCoordinator.showSoftwareVersion() },
            onUrgentNotice = { key, done -> realtimeUiCoordinator.openPlatformNotificationByKey(key, done) },
            onBusinessStatistics = {
                sessionAccessController.runProtectedOperation(ShowBusinessStatisticsPageReference(businessStatisticsPageCoordinator))
            },
            onPendingTaskAssignments = {
                sessionAccessController.runProtectedOperation {
                    startActivity(Intent(this, PendingTaskAssignmentActivity::class.java))
                }
            },
            onAllCustomers = {
                sessionAccessController.runProtectedOperation {
                    startActivity(Intent(this, StoreTodayCustomersActivity::class.java))
                }
            },
            homeBusinessRevision = { storeBusinessProcessCoordinator.homeReadRevision() },
            onHomeBusinessConfirmed = { process, revision ->
                storeBusinessProcessCoordinator.acceptHomeBusiness(process, revision)
            },
            onHomeReadFailed = { storeBusinessProcessCoordinator.homeReadFailed() },
            onHomePopup = { message -> storePopupMessageCoordinator.acceptHomeMessage(message) },
            onSupplementCustomer = StorePageOpenManagedCustomerProfileReference(this),
            onShipmentMenuVisible = { visible -> bottomNavigation.visibility = if (visible) View.VISIBLE else View.GONE },
            onShipmentMore = { request -> detailPageCoordinator.showNewCustomerPage(request) },
        )
        customerPageDelegate = lazy {
            CustomerPageView(
                context = this,
                employeeAccess = employeeAccessContext(),
                initialGroupState = CustomerGroupManagementStateStore(this).load(activeStoreId),
                customerRepository = customerRepository,
                activeStoreId = activeStoreId,
                employeeRepository = container.jobEmployeeRepository,
                deliveryRepository = container.customerDeliveryRepository(activeAccountId, activeStoreId),
                onFlashMessage = CustomerPageShowFlashMessageReference(this),
                runProtectedOperation = { action -> sessionAccessController.runProtectedOperation(action) },
                onViewCustomer = CustomerPageOpenManagedCustomerProfileReference(this),
                onEditCustomer = EditManagedCustomerProfileReference(this),
                onBottomSafeAreaVisibilityChanged = CreateAppShell73SafeArea(this),
                onDeliveryTaskCreated = { customer -> deliveryHomePageView.revealCreatedDelivery(customer) },
                onPurchaseTaskChanged = { purchasePageView.refreshCustomerTasks() },
                onHeaderScrollOffsetChanged = CreateAppShell73HeaderScroll(this),
                onSimpleProfile = OpenSimpleCustomerProfileReference(this),
                onBottomMenuChanged = { state -> bottomNavigation.setCustomerMenuState(state) },
                onRouteGroups = { customerGroupManagementPageCoordinator.show() },
                onTodayDelivery = { openTodayPendingCustomers(PendingCustomerMode.DELIVERY) },
                onTodayPurchase = { openTodayPendingCustomers(PendingCustomerMode.PURCHASE) },
                onCreateCustomerPage = { request -> detailPageCoordinator.showNewCustomerPage(request) },
                onGroupDetailChanged = RefreshCustomerBrowseTitleReference(this),
                onLocateQuickCustomer = CreateAppShell73QuickCustomer(this),
            )
        }
        managementPageView = ManagementPageView(
            this,
            access,
            container.servicePointRepository,
            activeAccountId,
            activeStoreId,
            CreateAppShell74ManagementAction(this),
        ) { startActivity(Intent(this, ReferralRewardsActivity::class.java)) }
        deliveryHomePageView = DeliveryHomePageView(
            context = this,
            statisticsPanel = PageStatisticsPanel(this),
            quickActionsBar = pageQuickActionsBar,
            initialGroup = mainPageRestorationPreferences.loadDeliveryGroup(),
            onGroupSelected = { group -> mainPageRestorationPreferences.saveDeliveryGroup(group) },
            onCustomerAction = { action, customer -> customerDeliveryWorklistCoordinator.handlePendingAction(action, customer) },
            onPaymentMessage = { messageRes, type -> showFlashMessage(messageRes, type) },
            onPendingPaymentAction = { action, customer -> customerDeliveryWorklistCoordinator.handlePaymentAction(action, customer) },
            onRefreshRequested = { onFinished -> deliveryActions.refreshFromPull(onFinished) },
            onTitleRefreshCompleted = { showFlashMessage(R.string.delivery_refresh_completed, MessageType.TIP) },
            onHeaderScrollOffsetChanged = CreateAppShell76HeaderScroll(this),
            initialCustomerGroupKey = mainPageRestorationPreferences.loadDeliveryCustomerGroup(),
            onCustomerGroupSelected = CreateAppShell75DeliveryGroup(mainPageRestorationPreferences),
        )
        deliveryHomePageView.attachReminders(PublicAssistanceBanner(
            context = this,
            activeStoreId = activeStoreId,
            api = customerRepository.api,
            realtimeSocketClient = container.realtimeSocketClient,
            onBottomSafeAreaVisibilityChanged = CreateAppShell83SafeArea(this),
            activeAccountId = activeAccountId,
            onUpgrade = { detailPageCoordinator.showSoftwareVersion() },
            onOpenUrgentNotice = { key, done -> realtimeUiCoordinator.openPlatformNotificationByKey(key, done) },
            canDisplay = ::canDisplayReminders,
            isCurrentPageVisible = { homeReminderPermission(employeeAccessContext()) == AppPermission.DELIVERY },
        ))
        customerDeliveryWorklistCoordinator = CustomerDeliveryWorklistCoordinator(
            context = this,
            repository = container.customerDeliveryRepository(activeAccountId, activeStoreId),
            customerRepository = customerRepository,
            paymentRepository = container.storePaymentConfigurationRepository,
            businessRepository = container.storeBusinessRepository,
            activeAccountId = activeAccountId,
            activeStoreId = activeStoreId,
            pageView = deliveryHomePageView,
            detailPageView = detailPageView,
            isDeliveryRunning = { hasRealtimeUiCoordinator() && realtimeUiCoordinator.isDeliveryRunning },
            canAcceptDeliveryOperations = { hasRealtimeUiCoordinator() && realtimeUiCoordinator.canAcceptDeliveryOperations() },
            currentDeliveryTask = { if (hasRealtimeUiCoordinator()) realtimeUiCoordinator.currentDeliveryTask() else null },
            onBottomSafeAreaVisibilityChanged = CreateAppShell91SafeArea(this),
            onDetailPageOpened = ::hideNavigationForDetailPage,
            onDetailPageClosed = ::dismissDetailPage,
            onCustomerProfileUpdated = ::applyCustomerProfileUpdate,
            runCustomerProfileOperation = CreateAppShell95ProtectedOperation(sessionAccessController),
            onCustomerTaskSnapshotInvalidated = ::invalidateCustomerTaskSnapshots,
            // No page shows a delivery's customer progress apart from the delivery header itself.
            onDeliveryActivityProgressChanged = {},
            handleTerminalApiFailure = CreateAppShell98TerminalFailure(sessionAccessController),
            showMessage = CreateAppShell99FlashMessage(this),
            requestCustomerImage = DeliveryWorklistRequestImageReference(imagePicker),
        )
        deliveryActions = MainDeliveryActions(
            this,
            temporaryBalanceDialog,
            sessionAccessController,
            deliveryHomePageView,
            { isDeliveryRunning },
            { realtimeUiCoordinator },
            { openBusinessQuickCustomer(CustomerBusinessType.DELIVERY) },
            DeliveryActionsShowFlashMessageReference(this),
        ) { showProgress, onFinished -> customerDeliveryWorklistCoordinator.refresh(showProgress, onFinished) }
        bottomNavigation.setOnItemSelectedListener(HandleNavigationSelectionReference(this))
        detailPageCoordinator = MainDetailPageCoordinator(
            this,
            detailPageView,
            container.appReleaseRepository,
            DetailPageRequestImageReference(imagePicker),
            DetailPageRunProtectedOperationReference(sessionAccessController),
            DetailPageShowFlashMessageReference(this),
            DetailPageSetHalfHeightBottomSafeAreaVisibleReference(this),
            ::hideNavigationForDetailPage,
            ::dismissDetailPage,
            customerRepository,
        )
        helpFeedbackPageCoordinator = HelpFeedbackPageCoordinator(
            this,
            detailPageView,
            container.helpRequestRepository,
            HelpFeedbackRunProtectedOperationReference(sessionAccessController),
            HelpFeedbackHandleTerminalApiFailureReference(sessionAccessController),
            ::hideNavigationForDetailPage,
            ::dismissDetailPage,
            HelpFeedbackShowMessageReference(flashMessageOverlay),
        )
        realtimeUiCoordinator = MainRealtimeUiCoordinator(
            this,
            activeAccountId,
            activeStoreId,
            container.storeRealtimeRepository,
            container.purchaseClosingRepository,
            { businessKey -> storeBusinessProcessCoordinator.preparePurchaseStop(businessKey) },
            container.platformNotificationRepository,
            container.storeBusinessRepository,
            taskRunStartCoordinator,
            customerDeliveryWorklistCoordinator,
            deliveryHomePageView,
            purchasePageView,
            storePageView,
            bottomNavigation,
            detailPageView,
            ShowNotificationReference(detailPageCoordinator),
            RealtimeUiDismissDetailPageReference(this),
            RealtimeUiSetHalfHeightBottomSafeAreaVisibleReference(this),
            RealtimeUiShowFlashMessageReference(this),
        ) { selectedNavigationItem?.let { item -> showPageTitle(item); showPageQuickActions(item) } }
        businessOpeningCheckPageCoordinator = BusinessOpeningCheckPageCoordinator(
            this,
            detailPageView,
            container.storeBusinessRepository,
            container.jobEmployeeRepository,
            activeStoreId,
            activeAccountId,
            OpeningCheckRunProtectedOperationReference(sessionAccessController),
            OpeningCheckHandleTerminalApiFailureReference(sessionAccessController),
            ::hideNavigationForDetailPage,
            ::dismissDetailPage,
            OpeningCheckShowMessageReference(flashMessageOverlay),
            { request -> storeBusinessProcessCoordinator.startOpening(request) },
            ResolveOpeningReference(storeBusinessProcessCoordinator),
        )
        businessClosingPageCoordinator = BusinessClosingPageCoordinator(
            this,
            detailPageView,
            container.storeProcessRepository,
            container.businessClosingTimelineRepository,
            storeBusinessProcessCoordinator,
            activeStoreId,
            ClosingPageRunProtectedOperationReference(sessionAccessController),
            ::hideNavigationForDetailPage,
            ::dismissDetailPage,
            ClosingPageShowMessageReference(flashMessageOverlay),
        )
        storeAdministratorPageCoordinator = StoreAdministratorPageCoordinator(
            this,
            detailPageView,
            createInitialStoreAdministratorState(this, intent),
            StoreAdministratorSetHalfHeightBottomSafeAreaVisibleReference(this),
            ActionMessageDialog(this),
            LogoutReference(sessionAccessController),
            { SessionNavigation.openLogin(this) },
            ::hideNavigationForDetailPage,
            StoreAdministratorDismissDetailPageReference(this),
        ) { text, type -> flashMessageOverlay.showMessage(text, type) }
        storeInventoryPageCoordinator = StoreInventoryPageCoordinator(
            this,
            detailPageView,
            container.storeProcessRepository,
            ::hideNavigationForDetailPage,
            StoreInventoryPageDismissDetailPageReference(this),
            { text, type -> flashMessageOverlay.showMessage(text, type) },
            container.storeBusinessRepository,
            activeStoreId,
        ) { kind -> storePageView.markNewStoreSetupCompleted(kind) }
        storeCompletedProcessPageCoordinator = StoreCompletedProcessPageCoordinator(
            this,
            detailPageView,
            container.storeCompletedProcessRepository,
            activeStoreId,
            CompletedProcessRunProtectedOperationReference(sessionAccessController),
            CompletedProcessHandleTerminalApiFailureReference(sessionAccessController),
            ::hideNavigationForDetailPage,
            ::dismissDetailPage,
            CompletedProcessShowMessageReference(flashMessageOverlay),
        )
        businessStatisticsPageCoordinator = BusinessStatisticsPageCoordinator(
            this,
            detailPageView,
            container.businessStatisticsRepository,
            activeStoreId,
            BusinessStatisticsHandleTerminalApiFailureReference(sessionAccessController),
            ::hideNavigationForDetailPage,
            ::dismissDetailPage,
            BusinessStatisticsShowMessageReference(flashMessageOverlay),
            BusinessStatisticsSetHalfHeightBottomSafeAreaVisibleReference(this),
        )
        storeDailyBalancePageCoordinator = StoreDailyBalancePageCoordinator(
            this,
            detailPageView,
            container.storeBusinessRepository,
            activeStoreId,
            DailyBalanceRunProtectedOperationReference(sessionAccessController),
            DailyBalanceHandleTerminalApiFailureReference(sessionAccessController),
            ::hideNavigationForDetailPage,
            ::dismissDetailPage,
            DailyBalanceShowMessageReference(flashMessageOverlay),
        )
        customerGroupManagementPageCoordinator = CustomerGroupManagementPageCoordinator(
            this,
            detailPageView,
            activeStoreId,
            CustomerGroupManagementStateStore(this),
            container.customerGroupRepository,
            customerRepository,
            { customerPageBusinessTypes(employeeAccessContext(), activeStoreId) },
            { customerPageHasStoreManagement(employeeAccessContext(), activeStoreId) },
            GroupManagementRunProtectedOperationReference(sessionAccessController),
            GroupManagementSetHalfHeightBottomSafeAreaVisibleReference(this),
            ActionMessageDialog(this),
            ::hideNavigationForDetailPage,
            GroupManagementDismissDetailPageReference(this),
            GroupManagementShowMessageReference(flashMessageOverlay),
        ) { state -> if (customerPageDelegate.isInitialized()) customerPageView.applyGroupManagementState(state) }
        paymentManagementPageCoordinator = PaymentManagementPageCoordinator(
            this,
            detailPageView,
            PaymentManagementRequestImageReference(imagePicker),
            ::hideNavigationForDetailPage,
            PaymentManagementDismissDetailPageReference(this),
            { text, type -> flashMessageOverlay.showMessage(text, type) },
            container.storeFileRepository,
            container.storePaymentConfigurationRepository,
            activeStoreId,
        ) { completed -> storePageView.setNewStoreSetupCompleted(NewStoreSetupKind.PAYMENT_SETTINGS, completed) }
        verificationActions = AuthCoordinator(this, container.sessionRepository, { message ->
            SessionNavigation.openLogin(this, message)
        })
        jobEmployeeManagementPageCoordinator = JobEmployeeManagementPageCoordinator(
            this,
            detailPageView,
            activeStoreId,
            container.jobEmployeeRepository,
            RunProtectedOperationWithResultReference(sessionAccessController),
            JobEmployeeSetHalfHeightBottomSafeAreaVisibleReference(this),
            JobEmployeeRequestImageReference(imagePicker),
            verificationActions,
            ::hideNavigationForDetailPage,
            JobEmployeeDismissDetailPageReference(this),
            { text, type -> flashMessageOverlay.showMessage(text, type) },
            access,
        )
        pageTitleCoordinator = createMainPageTitleCoordinator(topSafeArea, pageTitleBar)
        businessHeaderCompactController = DeliveryHeaderCompactController(this, pageTitleBar)
        val (_, layeredContent) = createMainAppShell(
            this,
            topSafeArea,
            pageTitleBar,
            createMainPageBody(this, deliveryHomePageView, contentHost),
            bottomNavigation,
            detailPageView,
            flashMessageOverlay,
            bottomSafeAreaBackground,
        )
        setContentView(layeredContent)
        bindPageReads(detailPageView)
        onlineRefreshController = MainOnlineRefreshController(this, activeAccountId, activeStoreId, detailPageView)
        storePageView.applySetupState(intent)
        // A task opened in another store comes back here with its type; otherwise the page last
        // viewed for this account and store is restored when the session still allows it.
        val restoredPermission = when (intent.getStringExtra(SessionNavigation.EXTRA_OPEN_TASK_TYPE)) {
            "DELIVERY" -> AppPermission.DELIVERY
            "PURCHASE" -> AppPermission.PURCHASE
            else -> mainPageRestorationPreferences.loadMainPermission()
        }
        val permissions = currentUserPermissions(access)
        val initialPermission = selectInitialPermission(permissions, restoredPermission)
        bottomNavigation.submitPermissions(permissions, initialPermission)
        initialPermission?.let(bottomNavigation::select)
        realtimeUiCoordinator.start()
        storePopupMessageCoordinator.start()
        storeBusinessProcessCoordinator.refresh()
    }

    override fun onResume() {
        super.onResume()
        if (shellCreated) sessionAccessController.resumeEmployeeAccess()
    }

    override fun onPause() {
        if (shellCreated) {
            sessionAccessController.pauseEmployeeAccess()
            onlineRefreshController?.pause()
        }
        super.onPause()
    }

    @Deprecated("Legacy Activity back dispatcher")
    override fun onBackPressed() {
        // Back closes the detail page first, then leaves a customer group, and only then the app.
        when {
            !shellCreated -> super.onBackPressed()
            detailPageView.isPageVisible -> detailPageView.navigateBack()
            selectedNavigationItem?.permission == AppPermission.CUSTOMER &&
                customerPageDelegate.isInitialized() && customerPageView.handleBack() -> Unit
            else -> super.onBackPressed()
        }
    }

    @Deprecated("Legacy Activity result dispatcher")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (!shellCreated) return
        dispatchMainActivityResult(
            requestCode,
            resultCode,
            data,
            OnActivityResultPicker(imagePicker),
            { showFlashMessage(R.string.information_templates_saved, MessageType.TIP) },
            OnActivityResultFundTransfer(this),
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (!shellCreated) return
        dispatchMainPermissionResult(
            requestCode,
            grantResults,
            OnRequestPermissionsResult(taskRunStartCoordinator),
            REALTIME_NOTIFICATION_PERMISSION_REQUEST,
        ) { showFlashMessage(R.string.store_notification_permission_warning, MessageType.WARNING) }
    }

    override fun onDestroy() {
        if (shellCreated) {
            onlineRefreshController?.close()
            onlineRefreshController = null
            realtimeUiCoordinator.release()
            customerDeliveryWorklistCoordinator.release()
            taskRunStartCoordinator.release()
            storeBusinessProcessCoordinator.release()
            storePopupMessageCoordinator.release()
            detailPageCoordinator.release()
            businessOpeningCheckPageCoordinator.release()
            businessClosingPageCoordinator.release()
            storeAdministratorPageCoordinator.release()
            storeInventoryPageCoordinator.release()
            storeCompletedProcessPageCoordinator.release()
            businessStatisticsPageCoordinator.release()
            storeDailyBalancePageCoordinator.release()
            customerGroupManagementPageCoordinator.release()
            paymentManagementPageCoordinator.release()
            jobEmployeeManagementPageCoordinator.release()
            if (storeDataSheetDelegate.isInitialized()) storeDataSheet.dismiss()
            purchasePageView.release()
            storePageView.release()
            if (customerPageDelegate.isInitialized()) customerPageView.release()
            verificationActions.close()
            imagePicker.clear()
            flashMessageOverlay.release()
            sessionAccessController.close()
        }
        super.onDestroy()
    }

    /**
     * Shows or hides the strip behind the system navigation bar while a half-height sheet is up,
     * drawn above the pages and the detail page.
     */
    fun setHalfHeightBottomSafeAreaVisible(visible: Boolean) {
        bottomSafeAreaBackground.setBottomSafeAreaOverlayVisible(visible)
        if (visible) bottomSafeAreaBackground.bringToFront()
    }

    /**
     * Closes whatever the detail page shows and gives the tabs back their navigation; pages that
     * close themselves call it too, so a second call only restores the navigation again.
     */
    fun dismissDetailPage() {
        detailPageView.dismissPage()
        bottomNavigation.visibility = View.VISIBLE
        OnlineRefreshBindings.refreshVisible()
    }

    internal fun hasCustomerDeliveryWorklistCoordinator(): Boolean =
        ::customerDeliveryWorklistCoordinator.isInitialized

    internal fun hasRealtimeUiCoordinator(): Boolean = ::realtimeUiCoordinator.isInitialized

    private fun hideNavigationForDetailPage() {
        onlineRefreshController?.pause()
        bottomNavigation.visibility = View.GONE
    }

    private fun canDisplayReminders(): Boolean = !detailPageView.isPageVisible

    private fun applyCustomerProfileUpdate(customer: com.zendalia.deviceinfo.data.StoreCustomerSummary) {
        if (customerPageDelegate.isInitialized()) customerPageView.applyExternalCustomerUpdate(customer)
    }

    private fun invalidateCustomerTaskSnapshots() {
        if (customerPageDelegate.isInitialized()) customerPageView.refreshCustomerTaskSnapshots()
    }

    private fun openTodayPendingCustomers(mode: PendingCustomerMode) {
        startActivity(
            Intent(this, TodayPendingDeliveryActivity::class.java).putExtra("pending-customer-type", mode.name)
        )
    }
}
