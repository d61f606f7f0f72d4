/*
 * Shows the purchase work page: a statistics panel with a reminders banner, a quick actions bar
 * and a grouped purchase list, all inside a pull-to-refresh scroll view, with a floating
 * return-to-top button. Task data arrives through setTasks and setRunningState, or through
 * applyHomeHeader from PurchaseHomePageReads; once that helper holds a header, it overrides the
 * locally derived state. Every scroll runs through updateScrollEffects, which asks the host how
 * much header offset it takes, moves the content, pins the group tabs, and feeds
 * calculateMaximumScroll. User actions go through runProtectedOperation, and network work runs on
 * one main-thread scope that release() cancels along with every open sheet, so release() must be
 * the last call on the page.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.zendalia.deviceinfo.CustomerLocationUpdater
import com.zendalia.deviceinfo.CustomerNavigationController
import com.zendalia.deviceinfo.ZendaLiaApplication
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.homeReminderPermission
import com.zendalia.deviceinfo.openCardCustomerProfile
import com.zendalia.deviceinfo.data.CustomerRepository
import com.zendalia.deviceinfo.data.OnlineDataSignals
import com.zendalia.deviceinfo.data.OnlineReadScope
import com.zendalia.deviceinfo.data.PurchaseEmptyBoxReleaseBoxesChangeInput
import com.zendalia.deviceinfo.data.PurchaseEmptyBoxReleaseInput
import com.zendalia.deviceinfo.data.PurchasePrepaymentMethodChangeInput
import com.zendalia.deviceinfo.data.StoreBusinessRepository
import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.data.StoreCustomerSummary
import com.zendalia.deviceinfo.data.StoreTaskData
import com.zendalia.deviceinfo.data.StoreTaskTemporaryBalanceData
import com.zendalia.deviceinfo.data.StoreTaskTemporaryBalanceInput
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.PurchaseHomeHeader
import com.zendalia.deviceinfo.navigation.AppPermission
import com.zendalia.deviceinfo.nearby.NearbyInteraction

import java.text.SimpleDateFormat
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import kotlin.math.abs

/**
 * Internal constructor values and fields are visible to other classes in this module, such as
 * PurchaseHomePageReads, which receives this view; the three default callbacks let callers leave
 * out reminders, upgrade and urgent notice handling.
 */
class PurchasePageView(
    context: Context,
    initialGroup: PurchaseListGroup = PurchaseListGroup.PENDING_PURCHASE,
    private val onGroupSelected: (PurchaseListGroup) -> Unit = {},
    internal val onStateChanged: () -> Unit,
    internal val onRunningChangeRequested: (Boolean) -> Unit,
    internal val onFlashMessage: (Int, MessageType) -> Unit,
    internal val onTimedFlashMessage: (String, MessageType, Long) -> Unit,
    internal val runProtectedOperation: (() -> Unit) -> Unit,
    internal val onAddCustomer: () -> Unit,
    internal val onHeaderScrollOffsetChanged: (Int) -> Int,
    internal val customerRepository: CustomerRepository,
    internal val businessRepository: StoreBusinessRepository,
    internal val activeStoreId: String,
    internal val onCustomerProfileUpdated: (StoreCustomerSummary) -> Unit,
    internal val onCustomerTaskSnapshotInvalidated: () -> Unit,
    internal val handleTerminalApiFailure: (ApiException) -> Boolean,
    internal val onViewCustomerDetails: (String) -> Unit,
    internal val onSubmitEmptyBoxRelease: (
        PurchaseEmptyBoxReleaseInput,
        (Boolean) -> Unit,
    ) -> Unit,
    internal val onChangeReleasedEmptyBoxes: (
        PurchaseEmptyBoxReleaseBoxesChangeInput,
        (Boolean) -> Unit,
    ) -> Unit,
    internal val onChangePendingPaymentMethod: (
        PurchasePrepaymentMethodChangeInput,
        (Boolean) -> Unit,
    ) -> Unit,
    internal val onSubmitTemporaryBalance: (
        StoreTaskTemporaryBalanceInput,
        (StoreTaskTemporaryBalanceData?) -> Unit,
    ) -> Unit,
    internal val activeAccountId: String,
    internal val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    internal val requestImage: ((Uri) -> Unit) -> Unit,
    private val canDisplayReminders: () -> Boolean = { true },
    private val onUpgrade: () -> Unit = {},
    private val onUrgentNotice: (String, (Boolean) -> Unit) -> Unit = { _, _ -> },
) : FrameLayout(context) {
    // SupervisorJob keeps one failed child coroutine from cancelling its siblings, and
    // Main.immediate starts launched work without a re-post when already on the main thread; after
    // release() cancels this scope, later launches start cancelled.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val statisticsPanel = PageStatisticsPanel(context)
    // The application context is cast to ZendaLiaApplication to reach its realtime socket
    // client, so the constructor throws if the application is a different class; visibility is
    // rechecked through homeReminderPermission each time the banner calls the lambda.
    internal val reminders = PublicAssistanceBanner(
        context = context,
        activeStoreId = activeStoreId,
        api = customerRepository.api,
        realtimeSocketClient = (context.applicationContext as ZendaLiaApplication)
            .appContainer
            .realtimeSocketClient,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
        activeAccountId = activeAccountId,
        onUpgrade = onUpgrade,
        onOpenUrgentNotice = onUrgentNotice,
        canDisplay = canDisplayReminders,
        isCurrentPageVisible = {
            homeReminderPermission(context.employeeAccessContext()) ==
                AppPermission.PURCHASE
        },
    )
    internal val quickActionsBar = PageQuickActionsBar(context)
    internal val actionDialog = ActionMessageDialog(context)
    internal val cancellationSheet = PurchaseCancellationSheet(context, onBottomSafeAreaVisibilityChanged)
    internal val customerLocationUpdater = CustomerLocationUpdater(context, customerRepository)
    // API failures count as handled only when they are ApiException and handleTerminalApiFailure
    // returns true; any other exception yields false.
    internal val navigationController = CustomerNavigationController(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
        onMessage = onFlashMessage,
        handleLoadError = { exception -> exception is ApiException && handleTerminalApiFailure(exception) },
    )
    internal val temporaryBalanceDialog = TemporaryBalanceDialog(context, onBottomSafeAreaVisibilityChanged)
    internal val emptyBoxReleaseSheet = PurchaseEmptyBoxReleaseSheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
    )
    internal val releasedEmptyBoxesSheet = PurchaseReleasedEmptyBoxesSheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
    )
    internal val purchaseReceiptSheet = PurchaseReceiptSheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
        requestImage = requestImage,
        onFlashMessage = onFlashMessage,
    )
    // Created on first access, so release() builds it if nothing used it earlier; when its session
    // is invalidated, the method selection sheet and action dialog close.
    internal val paymentInterlock: PaymentInterlockController by lazy {
        PaymentInterlockController(
            api = customerRepository.api,
            mode = "TASK_METHOD",
            onMessage = onFlashMessage,
            onLost = {
                paymentMethodSelectionSheet.dismiss()
                actionDialog.dismiss()
            },
        )
    }
    // Cancelling a method choice releases the payment interlock, so an abandoned selection does
    // not keep it held.
    internal val paymentMethodSelectionSheet = DeliveryPaymentMethodSelectionSheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
        onSelectionCanceled = { paymentInterlock.release() },
    )
    internal val completedReceiptDetailSheet = PurchaseCompletedReceiptDetailSheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
    )
    // Each job field below holds at most one running operation of its kind; release() cancels them
    // and sets them to null.
    internal var emptyBoxCustomerDetail: StoreCustomerDetail? = null
    internal var customerLocationJob: Job? = null
    internal var customerTaskOperationJob: Job? = null
    internal var customerPaymentJob: Job? = null
    internal var paymentMethodChangeJob: Job? = null
    internal var paymentCancellationJob: Job? = null
    internal var releasePaymentEditor: ManagedDeliveryProfilePanels? = null
    // Incremented on every group switch and pause; a LOCATE action queued before an increment is
    // dropped when it finally runs.
    internal var customerLocationGeneration = 0
    internal var businessRunning = false
    // Readable from outside but written only inside this class, by setRunningState and
    // applyHomeHeader.
    var isRunning = false
        private set
    internal var conflictResolutionInProgress = false
    internal var otherTaskRunning = false
    internal var currentTasks = emptyList<StoreTaskData>()
    // First touched by paginationFooter in the list section below, so PurchaseHomePageReads is
    // built during this constructor before pageContent and scrollView are assigned.
    internal val homeReads by lazy { PurchaseHomePageReads(this) }
    internal val purchaseListSection = PurchaseListSection(
        context = context,
        initialGroup = initialGroup,
        onGroupSelected = ::handleGroupSelection,
        onCustomerAction = { action, customer ->
            val generation = customerLocationGeneration
            runProtectedOperation {
                // Only LOCATE is gated: it runs if the page is still shown and no group switch or
                // pause happened in between; every other action always passes.
                if (action != PurchasePendingCustomerAction.LOCATE ||
                    isShown && generation == customerLocationGeneration
                ) {
                    handleCustomerAction(action, customer)
                }
            }
        },
        onPaymentMessage = { messageRes, messageType ->
            runProtectedOperation {
                onFlashMessage(messageRes, messageType)
            }
        },
        onPaymentAction = { action, customer ->
            runProtectedOperation {
                handlePendingPaymentAction(action, customer)
            }
        },
        onCompletedReceiptDetail = { completedReceiptDetailSheet.showSheet(it) },
        onReceiptSummaryDetail = { card -> homeReads.openReceipt(card) },
        onCompletedCustomerProfile = { customerKey ->
            context.openCardCustomerProfile(customerId = customerKey, type = "PURCHASE", managementEntry = false)
        },
        homePageFooter = homeReads.footer,
    )
    // clipChildren is off so that the sticky group header, which is translated and given
    // elevation, can draw past its parent's bounds.
    internal val pageContent = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        clipChildren = false
        addView(statisticsPanel, matchWidthWrapHeightParams())
        addView(quickActionsBar, matchWidthWrapHeightParams())
        addView(purchaseListSection, matchWidthWrapHeightParams())
    }
    // Fills at least the viewport even with few cards; top drags are reported as pull distance
    // through the callbacks set in init.
    internal val scrollView = PagePullRefreshScrollView(context).apply {
        isFillViewport = true
        overScrollMode = View.OVER_SCROLL_NEVER
        clipChildren = false
        addView(
            pageContent,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
    }
    internal val scrollTopButton = createScrollTopButton()
    // Tracks whether the group tabs are pinned; the return-to-top button is visible exactly while
    // this is true.
    internal var isGroupHeaderSticky = false
    // The last offset the host took from scrolling, cached for calculateMaximumScroll.
    internal var latestHeaderConsumedOffset = 0
    // A floor for the maximum scroll, so switching to a shorter group does not clamp the page back
    // up; cleared at scrollY 0 or on scroll to top.
    internal var retainedGroupSwitchScrollLimit = 0
    // Set only by the title refresh action and consumed when a pull refresh finishes.
    internal var titleRefreshFeedbackPending = false
    internal var lastRefreshTime = formatCurrentTime()
    // Touch-down coordinates and the claimed flag for the horizontal group swipe in
    // dispatchTouchEvent.
    internal var horizontalSwipeDownX = 0f
    internal var horizontalSwipeDownY = 0f
    internal var isHorizontalSwipe = false
    internal val horizontalSwipeTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
    // A claimed swipe must travel at least 56dp on release to switch groups.
    internal val minimumHorizontalSwipeDistance = dp(56)

    // Statistics and quick actions are filled before the views are attached, so the page never
    // shows empty panels.
    init {
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        clipChildren = false
        statisticsPanel.setBusinessHomeStyle()
        statisticsPanel.setSupplementaryRow(reminders)
        refreshStatistics()
        refreshQuickActions()
        addView(scrollView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(
            scrollTopButton,
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                dp(42),
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                bottomMargin = dp(96)
            },
        )
        // The indicator starts idle with no pull and the construction time as its last update.
        purchaseListSection.updateRefreshIndicator(0, PullRefreshState.IDLE, lastRefreshTime)
        // The scroll view asks for its limit on demand, so the limit follows current card
        // positions and header state.
        scrollView.setMaximumScrollProvider(::calculateMaximumScroll)
        scrollView.setOnScrollChangeListener { _, _, _, _, _ -> updateScrollEffects() }
        scrollView.setPullRefreshCallbacks(
            onPullChanged = { pullDistance, state ->
                purchaseListSection.updateRefreshIndicator(
                    visibleHeight = pullDistance,
                    state = state,
                    lastRefreshTime = lastRefreshTime,
                )
                updateScrollEffects()
            },
            onRefresh = {
                runProtectedOperation {
                    performPullRefresh()
                }
            },
        )
    }

    // Ignored once homeReads has a header, because applyHomeHeader then owns the running flags; an
    // unchanged pair also returns early, so onStateChanged fires only on a real change.
    fun setRunningState(running: Boolean, otherRunning: Boolean = false) {
        if (homeReads.header != null) return
        if (isRunning == running && otherTaskRunning == otherRunning) return
        isRunning = running
        otherTaskRunning = otherRunning
        refreshQuickActions()
        onStateChanged()
    }

    // Same header guard as setRunningState, but the host is not notified because only the quick
    // action mask depends on this flag.
    fun setBusinessRunningState(running: Boolean) {
        if (homeReads.header != null) return
        if (businessRunning == running) return
        businessRunning = running
        refreshQuickActions()
    }

    // Finds the IN_PROGRESS purchase task before and after the swap and invalidates the PURCHASE
    // read scope when its key or version differs. For example, no task becoming key K, or K
    // version 3 becoming K version 4, invalidates it, while K version 3 staying K version 3 does
    // not.
    internal fun setTasks(tasks: List<StoreTaskData>) {
        val previousPurchaseTask = currentTasks.firstOrNull {
            it.taskType == "PURCHASE" && it.status == "IN_PROGRESS"
        }
        currentTasks = tasks
        refreshStatistics()
        val currentPurchaseTask = currentTasks.firstOrNull {
            it.taskType == "PURCHASE" && it.status == "IN_PROGRESS"
        }
        if (
            previousPurchaseTask?.taskKey != currentPurchaseTask?.taskKey ||
            previousPurchaseTask?.version != currentPurchaseTask?.version
        ) {
            OnlineDataSignals.invalidate(setOf(OnlineReadScope.PURCHASE))
        }
    }

    // The single title action starts a refresh through runProtectedOperation.
    fun createTitleActions(): List<PageTitleAction> {
        return listOf(
            PageTitleAction(
                iconRes = R.drawable.ic_action_refresh,
                tintColorRes = R.color.navigation_unselected,
                label = context.getString(R.string.action_refresh),
                onClick = {
                    runProtectedOperation {
                        performTitleRefresh()
                    }
                },
            ),
        )
    }

    // Before layout, or while the list has no height, sticky state is reset, the button hidden and
    // offset 0 reported; a posted call then recomputes effects once the pass has run.
    fun syncHeaderScrollState() {
        if (!isLaidOut || purchaseListSection.height == 0) {
            purchaseListSection.setStickyHeaderMode(false)
            isGroupHeaderSticky = false
            scrollTopButton.visibility = View.GONE
            onHeaderScrollOffsetChanged(0)
            post { updateScrollEffects() }
        } else {
            updateScrollEffects()
        }
    }

    // A customer that already has a pending purchase task is added straight to the list.
    internal fun addPendingCustomer(customer: CustomerSummary) {
        if (customer.pendingPurchaseTask != null) {
            purchaseListSection.addPendingCustomer(customer.toPendingPurchaseCustomer())
            updateScrollEffects()
            return
        }

        // Only one task creation runs at a time; a call made while one is in flight is dropped
        // without a message.
        if (customerTaskOperationJob != null) return
        customerTaskOperationJob = scope.launch {
            try {
                // Creates the task on the server for the active account, with the customer's
                // default purchase boxes.
                val registeredTask = customerRepository.createPurchaseTask(
                    customer.customerId,
                    activeAccountId,
                    null,
                    customer.taskDefaultBoxes(CustomerBusinessType.PURCHASE),
                    0,
                    "",
                )
                // The server's task fields are copied into the customer, so the list card shows
                // the assigned employee, schedule and version the server returned.
                val pendingCustomer = customer.copy(
                    pendingPurchaseTask = PendingCustomerPurchaseTaskSummary(
                        taskKey = registeredTask.taskKey,
                        assignedEmployeeName = registeredTask.assignedEmployeeName,
                        assignedUserId = registeredTask.assignedUserId,
                        estimatedBoxes = registeredTask.estimatedBoxes,
                        scheduledDate = registeredTask.scheduledDate,
                        remark = registeredTask.remark,
                        version = registeredTask.version,
                        canCancel = registeredTask.canCancel,
                    ),
                )
                purchaseListSection.addPendingCustomer(
                    pendingCustomer.toPendingPurchaseCustomer(),
                )
                onCustomerTaskSnapshotInvalidated()
                onFlashMessage(
                    R.string.customer_purchase_task_created,
                    MessageType.TIP,
                )
                updateScrollEffects()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                Log.e("PurchasePage", "Unable to add created customer to purchase worklist", exception)
                // On failure the list is reloaded from the server, so it matches the server
                // whether or not the task was created.
                refreshPurchaseCustomers()
                onFlashMessage(
                    R.string.customer_purchase_task_create_failed,
                    MessageType.ERROR,
                )
            } finally {
                // Runs on success, failure and cancellation, so a new creation can always start
                // afterwards.
                customerTaskOperationJob = null
            }
        }
    }

    // Switches the list to its pending tasks and reloads, so a task just created shows up in the
    // reloaded view.
    internal fun revealQuickCustomerTask() {
        purchaseListSection.revealPendingTasks()
        refreshPurchaseCustomers()
    }

    internal fun refreshCustomerTasks() {
        refreshPurchaseCustomers()
    }

    // Order matters: reads are paused and jobs cancelled before the scope, then every sheet and
    // dialog is dismissed; the page cannot be reused after this.
    fun release() {
        homeReads.pause()
        navigationController.release()
        customerLocationJob?.cancel()
        customerLocationJob = null
        customerTaskOperationJob?.cancel()
        customerTaskOperationJob = null
        customerPaymentJob?.cancel()
        customerPaymentJob = null
        paymentMethodChangeJob?.cancel()
        paymentInterlock.release()
        paymentMethodChangeJob = null
        paymentCancellationJob?.cancel()
        paymentCancellationJob = null
        emptyBoxCustomerDetail = null
        scope.cancel()
        actionDialog.dismiss()
        cancellationSheet.dismiss()
        temporaryBalanceDialog.dismiss()
        releasePaymentEditor?.dismiss()
        emptyBoxReleaseSheet.dismiss()
        purchaseReceiptSheet.dismiss()
        paymentMethodSelectionSheet.dismiss()
        completedReceiptDetailSheet.dismiss()
    }

    // A mostly horizontal drag takes over the gesture and switches to the adjacent list group.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Every event is reported to NearbyInteraction first, including those the swipe consumes.
        NearbyInteraction.observe(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                horizontalSwipeDownX = event.x
                horizontalSwipeDownY = event.y
                isHorizontalSwipe = false
            }
            MotionEvent.ACTION_MOVE -> {
                val horizontalDelta = event.x - horizontalSwipeDownX
                val verticalDelta = event.y - horizontalSwipeDownY
                // Claims the gesture when horizontal travel passes the touch slop and is more than
                // 1.25 times the vertical travel; with a slop of 8px, dx 30 and dy 20 qualifies
                // (30 > 25), but dx 30 and dy 25 does not (30 < 31.25).
                if (!isHorizontalSwipe &&
                    abs(horizontalDelta) > horizontalSwipeTouchSlop &&
                    abs(horizontalDelta) > abs(verticalDelta) * 1.25f
                ) {
                    isHorizontalSwipe = true
                    // Children get a synthetic cancel so the list and scroll view drop their
                    // current press, and the parent is asked not to intercept the rest of the
                    // gesture.
                    cancelCurrentChildGesture(event)
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                // After the claim, every move is consumed here and never reaches the scroll view.
                if (isHorizontalSwipe) return true
            }
            MotionEvent.ACTION_UP -> {
                if (isHorizontalSwipe) {
                    val distance = event.x - horizontalSwipeDownX
                    // A leftward swipe has negative distance and passes true to
                    // selectAdjacentGroup; a claimed swipe shorter than 56dp ends with no switch.
                    if (abs(distance) >= minimumHorizontalSwipeDistance) {
                        purchaseListSection.selectAdjacentGroup(distance < 0f)
                    }
                    finishHorizontalSwipe()
                    return true
                }
            }
            // A cancelled claimed swipe only resets state; nothing is forwarded, since the
            // children already got a cancel.
            MotionEvent.ACTION_CANCEL -> {
                if (isHorizontalSwipe) {
                    finishHorizontalSwipe()
                    return true
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    // Sends a copy of the event with its action set to cancel through the base dispatch, which
    // skips the swipe logic above, then recycles the copy.
    private fun cancelCurrentChildGesture(sourceEvent: MotionEvent) {
        val cancellation = MotionEvent.obtain(sourceEvent).apply {
            action = MotionEvent.ACTION_CANCEL
        }
        super.dispatchTouchEvent(cancellation)
        cancellation.recycle()
    }

    private fun finishHorizontalSwipe() {
        isHorizontalSwipe = false
        parent?.requestDisallowInterceptTouchEvent(false)
    }

    // The button starts hidden and is shown only while the group tabs are pinned.
    private fun createScrollTopButton(): TextView {
        return TextView(context).apply {
            gravity = Gravity.CENTER
            text = context.getString(R.string.action_return_to_top)
            textSize = 13f
            setTextColor(context.getColor(R.color.delivery_control_navy))
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(16), 0, dp(18), 0)
            setCompoundDrawablesRelativeWithIntrinsicBounds(
                R.drawable.ic_delivery_move_up,
                0,
                0,
                0,
            )
            compoundDrawableTintList =
                ColorStateList.valueOf(context.getColor(R.color.accent))
            compoundDrawablePadding = dp(6)
            background = BusinessVisualStyle.createClickableSurface(
                context = context,
                fillColorRes = R.color.card_background,
                cornerRadiusDp = 21,
                strokeColorRes = R.color.accent,
            )
            elevation = dp(8).toFloat()
            contentDescription = context.getString(R.string.action_return_to_top)
            visibility = View.GONE
            setOnClickListener { scrollToPageTop() }
        }
    }

    // After the reload callback, waits 650 ms, stamps the refresh time, shows the refreshing state
    // at the current pull height and ends the refresh; the success tip appears only for a
    // title-started refresh that reloaded.
    private fun performPullRefresh() {
        refreshPurchaseCustomers { refreshed ->
            postDelayed({
                lastRefreshTime = formatCurrentTime()
                purchaseListSection.updateRefreshIndicator(
                    visibleHeight = scrollView.currentPullHeight,
                    state = PullRefreshState.REFRESHING,
                    lastRefreshTime = lastRefreshTime,
                )
                scrollView.finishRefresh()
                if (titleRefreshFeedbackPending) {
                    titleRefreshFeedbackPending = false
                    if (refreshed) {
                        onFlashMessage(
                            R.string.purchase_refresh_completed,
                            MessageType.TIP,
                        )
                    }
                }
            }, 650)
        }
    }

    internal fun refreshPurchaseCustomers(onFinished: (Boolean) -> Unit = {}) {
        homeReads.refresh(onFinished)
    }

    // Dismisses the cancellation sheet and bumps the generation, so queued LOCATE actions are
    // dropped, then stops reads.
    internal fun pauseCustomerReads() {
        cancellationSheet.dismiss()
        customerLocationGeneration++
        homeReads.pause()
    }

    // Bumps the generation and reloads for the new group.
    private fun handleGroupSelection(group: PurchaseListGroup) {
        customerLocationGeneration++
        refreshPurchaseCustomers()
        val wasSticky = isGroupHeaderSticky
        // Although the name says previous, this reads the card count of the group just selected,
        // before the host is told of the switch.
        val previousGroupCardCount = purchaseListSection.getCardCount(group)
        onGroupSelected(group)
        // If the tabs were pinned and the group has more than two cards, the current scroll
        // becomes the floor, so the page is not pulled up before the new cards lay out.
        if (wasSticky && previousGroupCardCount > SWITCH_FIRST_CARD_THRESHOLD) {
            retainedGroupSwitchScrollLimit = scrollView.scrollY
        }
        if (!wasSticky) return
        // After layout, a group of two cards or fewer scrolls to the top, a larger one to its
        // first card; if the tabs came unpinned meanwhile, nothing moves.
        purchaseListSection.post {
            if (!isGroupHeaderSticky) return@post
            if (previousGroupCardCount <= SWITCH_FIRST_CARD_THRESHOLD) {
                scrollToPageTop()
                return@post
            }
            scrollToFirstCardStart()
        }
    }

    // Scrolls only when the list actually moved the receipt, and waits a layout pass so its top is
    // known.
    internal fun prioritizePendingReceipt(releaseId: String) {
        if (!purchaseListSection.prioritizePendingReceipt(releaseId)) return
        purchaseListSection.post {
            purchaseListSection.getPreferredReceiptTop(releaseId)?.let(::scrollToCardStart)
        }
    }

    private fun scrollToFirstCardStart() {
        purchaseListSection.getCurrentFirstCardTop()?.let { cardTop ->
            scrollToCardStart(cardTop)
        }
    }

    // Target is section top plus card top, minus the sticky header height, plus the offset the
    // host reports for the current scroll; for example, 600 + 120 − 48 + 40 = 712. It is stored as
    // the floor so calculateMaximumScroll does not clamp it back.
    private fun scrollToCardStart(cardTop: Int) {
        val maximumScroll = purchaseListSection.top + cardTop -
            purchaseListSection.stickyHeaderView.height +
            onHeaderScrollOffsetChanged(scrollView.scrollY)
        retainedGroupSwitchScrollLimit = maximumScroll
        scrollView.scrollTo(0, maximumScroll)
        updateScrollEffects()
    }

    // Clears the floor first so the page can scroll fully back up.
    private fun scrollToPageTop() {
        retainedGroupSwitchScrollLimit = 0
        scrollView.scrollTo(0, 0)
        updateScrollEffects()
    }

    // The host returns how much of the scroll it takes; the content is pushed down by that amount,
    // and the tabs are positioned against the remaining scroll.
    internal fun updateScrollEffects() {
        val desiredHeaderScrollOffset = onHeaderScrollOffsetChanged(scrollView.scrollY)
        latestHeaderConsumedOffset = desiredHeaderScrollOffset
        if (scrollView.scrollY == 0) retainedGroupSwitchScrollLimit = 0
        pageContent.translationY = desiredHeaderScrollOffset.toFloat()
        updateStickyGroupTabs(scrollView.scrollY - desiredHeaderScrollOffset)
    }

    // Bottom limit for the scroll: the last card's end may rise to 84dp above the page bottom, or
    // to 16dp above the return button while the tabs are pinned, whichever is higher. With height
    // 2000, 84dp = 252 and the last card ending at 3000, that gives 1252, plus a consumed offset
    // of 100 gives 1352; a floor of 1500 raises it to 1500.
    private fun calculateMaximumScroll(): Int {
        if (!isLaidOut || height <= 0) return 0
        val lastCardBottom = purchaseListSection.getCurrentLastCardBottom() ?: return 0
        val lastCardEnd = purchaseListSection.top + lastCardBottom
        val contentBottom = height - dp(84)
        val lowerBound = if (isGroupHeaderSticky && scrollTopButton.isLaidOut) {
            minOf(scrollTopButton.top - dp(16), contentBottom)
        } else {
            contentBottom
        }
        return (lastCardEnd - lowerBound)
            .coerceAtLeast(0)
            .plus(latestHeaderConsumedOffset)
            .coerceAtLeast(retainedGroupSwitchScrollLimit)
    }

    // Pins the tabs once the scroll passes their top, and moves them down by the overshoot, capped
    // at the space left in the section. For example, header top 800, offset 900, section height
    // 1500 and header bottom 100 give a cap of 1400 and a translation of 100.
    private fun updateStickyGroupTabs(effectiveScrollOffset: Int) {
        val header = purchaseListSection.stickyHeaderView
        val headerTop = purchaseListSection.top + header.top
        val translatableDistance =
            (purchaseListSection.height - header.bottom).coerceAtLeast(0)
        val stickyOffset =
            (effectiveScrollOffset - headerTop).coerceIn(0, translatableDistance)
        val sticky = effectiveScrollOffset >= headerTop
        purchaseListSection.setStickyHeaderMode(sticky)
        // Visibility changes only on a state change; sticky mode is still re-applied on every
        // call.
        if (isGroupHeaderSticky != sticky) {
            isGroupHeaderSticky = sticky
            scrollTopButton.visibility = if (sticky) View.VISIBLE else View.GONE
        }
        header.translationY = stickyOffset.toFloat()
        header.elevation = if (stickyOffset > 0) dp(8).toFloat() else 0f
    }

    private fun refreshStatistics() {
        // The loaded home header takes precedence; the local task list is the fallback.
        statisticsPanel.showStatistics(
            homeReads.header?.let { header ->
                createPurchaseStatisticItems(
                    context,
                    PurchaseTaskStatistics(
                        carriedGoodsBoxes = header.currentTask?.carriedGoodsBoxes?.toLong(),
                        carriedEmptyBoxes = header.currentTask?.carriedEmptyBoxes?.toLong(),
                        carriedCashAmount = header.currentTask?.carriedCashAmount,
                        completedTaskCount = header.completedTaskCount,
                    ),
                )
            } ?: createPurchaseStatistics(context, currentTasks),
        )
    }

    // Unlike setRunningState, this always overwrites all three flags and notifies the host; a
    // header with no current task, or one not IN_PROGRESS, sets isRunning to false.
    internal fun applyHomeHeader(header: PurchaseHomeHeader) {
        businessRunning = header.businessRunning
        isRunning = header.currentTask?.status == "IN_PROGRESS"
        otherTaskRunning = header.otherTaskRunning
        refreshStatistics()
        refreshQuickActions()
        onStateChanged()
    }

    // Actions are rebuilt each time because the run action's icon, color and label depend on the
    // flags; the mask is then computed from the same flags.
    private fun refreshQuickActions() {
        quickActionsBar.showActions(createQuickActions())
        resolvePurchaseQuickActionMask(
            businessRunning = businessRunning,
            purchaseRunning = isRunning,
            deliveryRunning = otherTaskRunning,
        ).also {
            quickActionsBar.setActionMask(
                coveredActionCount = it.coveredActionCount,
                messageRes = it.messageRes,
                firstCoveredActionIndex = it.firstCoveredActionIndex,
            )
        }
    }

    private fun createQuickActions(): List<IconTextAction> {
        return listOf(
            IconTextAction(
                iconRes = R.drawable.ic_action_add_customer,
                tintColorRes = R.color.delivery_control_navy,
                label = context.getString(R.string.action_add_customer),
            ) { runProtectedOperation { openAddCustomer() } },

            IconTextAction(
                iconRes = R.drawable.ic_action_temporary_balance,
                tintColorRes = R.color.delivery_control_navy,
                label = context.getString(R.string.action_temporary_balance),
            ) { runProtectedOperation { openTemporaryBalance() } },

            createRunQuickAction(),
        )
    }

    // Label priority is: this page's task running, then another task running, otherwise start; a
    // tap asks to flip isRunning as read at tap time.
    private fun createRunQuickAction(): IconTextAction {
        return IconTextAction(
            iconRes = if (isRunning) R.drawable.ic_action_delivery_stop else R.drawable.ic_action_delivery_start,
            tintColorRes = if (isRunning) R.color.action_stop else R.color.delivery_start,
            label = context.getString(
                when {
                    isRunning -> R.string.action_stop_purchase
                    otherTaskRunning -> R.string.action_go_delivery_running
                    else -> R.string.action_start_purchase
                },
            ),
        ) { runProtectedOperation { onRunningChangeRequested(!isRunning) } }
    }

    private fun openAddCustomer() {
        onAddCustomer()
    }

    // Scrolls to the top and flags the success tip before starting the refresh; performPullRefresh
    // clears the flag when it finishes.
    private fun performTitleRefresh() {
        scrollToPageTop()
        titleRefreshFeedbackPending = true
        scrollView.beginRefresh()
    }

    // Formats the current time as hours, minutes and seconds in the device's default locale and
    // time zone.
    private fun formatCurrentTime(): String {
        return SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
    }

    // Any type other than INCOME becomes EXPENSE, a blank remark becomes null, and the time is
    // shown in the system zone while the epoch milliseconds are kept for ordering.
    internal fun StoreTaskTemporaryBalanceData.toCompletedPurchaseBalance(): CompletedTemporaryBalanceRecord {
        return CompletedTemporaryBalanceRecord(
            recordId = id,
            type = if (type == "INCOME") CompletedBalanceType.INCOME else CompletedBalanceType.EXPENSE,
            purpose = purpose,
            amount = amount,
            remark = remark.takeIf(String::isNotBlank),
            completedAt = PURCHASE_PAGE_COMPLETED_TIME_FORMAT.format(createdAt.atZone(ZoneId.systemDefault())),
            completedAtEpochMillis = createdAt.toEpochMilli(),
        )
    }
}

/**
 * On a pinned group switch, a group with at most this many cards scrolls to the page top instead
 * of its first card.
 */
private const val SWITCH_FIRST_CARD_THRESHOLD = 2

/*
 * Declares a private three-second duration, in milliseconds, named for the offline payment
 * warning.
 */
private const val PURCHASE_OFFLINE_PAYMENT_WARNING_DURATION_MS = 3_000L
