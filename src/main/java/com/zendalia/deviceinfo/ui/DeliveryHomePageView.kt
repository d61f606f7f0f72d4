/*
 * Builds the delivery home page as a pull-to-refresh scroll view that stacks a statistics panel, a
 * quick-actions bar, a pending-customer group row and the delivery list, with a scroll-to-top
 * button floating above them. Data arrives through setTasks, submitCustomerDeliveryWorklist or
 * applyHomePage and is forwarded to the list section, the group row and the statistics panel.
 * Every scroll, pull or content change goes through updateScrollEffects, which asks the host for a
 * header offset, shifts the content by it and pins the list's group header once it reaches the
 * top. The view also tracks horizontal swipes itself to switch list groups, while vertical drags
 * stay with the scroll view.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zendalia.deviceinfo.OnlineRefreshBindings
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.DeliveryHomePageData
import com.zendalia.deviceinfo.data.StoreTaskData
import com.zendalia.deviceinfo.data.network.DeliveryCollectionPagePayload
import com.zendalia.deviceinfo.data.network.DeliveryHomeHeader
import com.zendalia.deviceinfo.nearby.NearbyInteraction
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

internal class DeliveryHomePageView(
    context: Context,
    private val statisticsPanel: PageStatisticsPanel,
    quickActionsBar: PageQuickActionsBar,
    initialGroup: DeliveryListGroup,
    private val onGroupSelected: (DeliveryListGroup) -> Unit,
    onCustomerAction: (PendingDeliveryCustomerAction, PendingDeliveryCustomer) -> Unit,
    onPaymentMessage: (Int, MessageType) -> Unit,
    onPendingPaymentAction: (PendingPaymentCustomerAction, PendingPaymentCustomer) -> Unit,
    private val onRefreshRequested: ((Boolean) -> Unit) -> Unit,
    private val onTitleRefreshCompleted: () -> Unit,
    private val onHeaderScrollOffsetChanged: (Int) -> Int,
    initialCustomerGroupKey: String = "all",
    private val onCustomerGroupSelected: (String) -> Unit = {},
) : FrameLayout(context) {
    // Group changes from the list's own tabs pass through handleGroupSelection, so the sticky
    // header and the scroll position can be restored before the host callback is seen.
    internal val deliveryListSection = DeliveryListSection(
        context = context,
        initialGroup = initialGroup,
        onGroupSelected = ::handleGroupSelection,
        onCustomerAction = onCustomerAction,
        onPaymentMessage = onPaymentMessage,
        onPendingPaymentAction = onPendingPaymentAction,
        completedPendingText = "未收款",
        completedCustomerProfiles = true,
    )
    private val pendingCustomerGroupRow = PendingDeliveryCustomerGroupRow(
        context = context,
        initialGroupKey = initialCustomerGroupKey,
        onGroupSelected = ::handlePendingCustomerGroupSelection,
    )
    // The children are added in this order, and the scroll maths later reads
    // deliveryListSection.top inside this container. Inserting a view above the list shifts every
    // computed scroll target.
    private val pageContent = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        clipChildren = false
        addView(statisticsPanel, matchWidthWrapHeightParams())
        addView(quickActionsBar, matchWidthWrapHeightParams())
        addView(pendingCustomerGroupRow, matchWidthWrapHeightParams())
        addView(deliveryListSection, matchWidthWrapHeightParams())
    }
    // The maximum scroll comes from calculateMaximumScroll instead of the content height, so the
    // page can stop before the list's end or stay at a retained group-switch position.
    private val scrollView = PagePullRefreshScrollView(context).apply {
        isFillViewport = true
        overScrollMode = View.OVER_SCROLL_NEVER
        clipChildren = false
        addView(
            pageContent,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            ),
        )
    }
    private val scrollTopButton = createPageScrollTopButton(context, ::scrollToPageTop)
    // Used both as the minimum horizontal travel before a swipe is claimed and, through
    // minimumHorizontalSwipeDistance, as the distance needed on release to change group.
    private val horizontalSwipeTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val minimumHorizontalSwipeDistance = dp(56)
    private var horizontalSwipeDownX = 0f
    private var horizontalSwipeDownY = 0f
    private var isHorizontalSwipe = false
    private var isHorizontalSwipeBlocked = false
    // Set by beginTitleRefresh and consumed in performPullRefresh, so onTitleRefreshCompleted
    // fires only for refreshes started from the title.
    private var titleRefreshFeedbackPending = false
    private var completedCustomerCount: Long? = null
    private var isGroupHeaderSticky = false
    // Scroll position that calculateMaximumScroll must allow even if the current list is shorter.
    // It keeps a jump made during a group switch from being clamped back before the new cards are
    // laid out. Reset to 0 whenever the page is at the top.
    private var retainedGroupSwitchScrollLimit = 0
    // Last header offset from onHeaderScrollOffsetChanged, added to the scroll limit because the
    // content is translated down by this amount.
    private var latestHeaderConsumedOffset = 0
    private var lastRefreshTime = formatCurrentTime()
    private var latestTasks: List<StoreTaskData> = emptyList()
    // Compared by identity in applyHomePage, so the same payload object is not submitted twice.
    private var lastCollectionPage: DeliveryCollectionPagePayload? = null
    // Key of the active delivery task seen by setTasks. A change, including to null, clears the
    // task-scoped worklist.
    private var activeDeliveryTaskKey: String? = null
    // Once set, task statistics come from this header and setTasks only stores the task list.
    internal var homeHeader: DeliveryHomeHeader? = null
        private set

    private var currentPageGroup: String = initialCustomerGroupKey
    internal var onPageReadRequested: (() -> Unit)? = null

    internal val selectedPageGroup: String
        get() = currentPageGroup

    internal val selectedPageTab: String
        get() = deliveryListSection.currentGroup.name

    internal var reminders: PublicAssistanceBanner? = null
        private set

    init {
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        clipChildren = false
        statisticsPanel.setBusinessHomeStyle()
        statisticsPanel.showStatistics(createDeliveryStatistics(context))
        // The scroll view is added before the button, so the button draws over the list.
        addView(scrollView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(
            scrollTopButton,
            LayoutParams(LayoutParams.WRAP_CONTENT, dp(SCROLL_TOP_BUTTON_HEIGHT_DP)).apply {
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                bottomMargin = dp(SCROLL_TOP_BUTTON_BOTTOM_MARGIN_DP)
            },
        )
        deliveryListSection.updateRefreshIndicator(0, PullRefreshState.IDLE, lastRefreshTime)
        scrollView.setMaximumScrollProvider(::calculateMaximumScroll)
        scrollView.setOnScrollChangeListener { _, _, _, _, _ -> updateScrollEffects() }
        scrollView.setPullRefreshCallbacks(
            onPullChanged = { pullHeight, refreshState ->
                deliveryListSection.updateRefreshIndicator(pullHeight, refreshState, lastRefreshTime)
                updateScrollEffects()
            },
            onRefresh = ::performPullRefresh,
        )
    }

    // Reloads the current list group and stamps a new refresh time, keeping the pull height and
    // state the scroll view already has.
    fun refreshContent() {
        deliveryListSection.refreshCurrentGroup()
        lastRefreshTime = formatCurrentTime()
        deliveryListSection.updateRefreshIndicator(
            visibleHeight = scrollView.currentPullHeight,
            state = scrollView.currentRefreshState,
            lastRefreshTime = lastRefreshTime,
        )
        updateScrollEffects()
    }

    // Scrolls to the top first so the refresh starts from the top. The feedback flag is raised
    // before beginRefresh so the completion in performPullRefresh sees it.
    fun beginTitleRefresh() {
        scrollToPageTop()
        titleRefreshFeedbackPending = true
        scrollView.beginRefresh()
    }

    // Without a home header, picks the first DELIVERY task whose status is PENDING or IN_PROGRESS.
    // If its key differs from the previous one, the task-scoped list is cleared and the completed
    // count restarts at 0 before the statistics are redrawn from the tasks.
    internal fun setTasks(tasks: List<StoreTaskData>) {
        if (homeHeader != null) {
            latestTasks = tasks
            return
        }
        val activeDeliveryTask = tasks.firstOrNull {
            it.taskType == "DELIVERY" && it.status in setOf("PENDING", "IN_PROGRESS")
        }
        val taskKey = activeDeliveryTask?.taskKey
        if (taskKey != activeDeliveryTaskKey) {
            activeDeliveryTaskKey = taskKey
            deliveryListSection.clearTaskScopedWorklist()
            completedCustomerCount = 0L
        }
        latestTasks = tasks
        statisticsPanel.showStatistics(createDeliveryStatistics(context, tasks, completedCustomerCount))
    }

    // The group row gets the list's updated customers and returns the group it keeps selected,
    // which is then applied as the list filter so row and list agree.
    internal fun addPendingDeliveryPlan(customer: PendingDeliveryCustomer) {
        val customers = deliveryListSection.addPendingDeliveryPlan(customer)
        val selectedGroup = pendingCustomerGroupRow.submitCustomers(customers)
        deliveryListSection.setPendingCustomerGroupFilter(selectedGroup)
        updateScrollEffects()
    }

    // Resets the page group to "all" and filters the list to it before revealing pending tasks.
    // The onCustomerGroupSelected callback is not called here.
    internal fun revealPendingTasks() {
        currentPageGroup = "all"
        deliveryListSection.setPendingCustomerGroupFilter(selectedPageGroup)
        deliveryListSection.revealPendingTasks()
    }

    // Unlike revealPendingTasks, this reports the reset to "all" through onCustomerGroupSelected.
    // The scroll to the first card is posted so it runs after the added card has been laid out.
    internal fun revealCreatedDelivery(customer: PendingDeliveryCustomer) {
        currentPageGroup = "all"
        onCustomerGroupSelected(currentPageGroup)
        deliveryListSection.setPendingCustomerGroupFilter(selectedPageGroup)
        deliveryListSection.addPendingDeliveryPlan(customer)
        updateScrollEffects()
        post { scrollToFirstCardStart() }
    }

    // The completed count is the number of completed records, combined with the last task list
    // from setTasks for the statistics.
    internal fun submitCustomerDeliveryWorklist(
        pending: List<PendingDeliveryCustomer>,
        pendingPayment: List<PendingPaymentCustomer>,
        completed: List<CompletedDeliveryRecord>,
        replenishmentAdjustments: List<CompletedReplenishmentRecord>,
        temporaryBalances: List<CompletedTemporaryBalanceRecord>,
    ) {
        deliveryListSection.submitWorklist(pending, pendingPayment, completed, replenishmentAdjustments, temporaryBalances)
        val selectedGroup = pendingCustomerGroupRow.submitCustomers(pending)
        deliveryListSection.setPendingCustomerGroupFilter(selectedGroup)
        completedCustomerCount = completed.size.toLong()
        statisticsPanel.showStatistics(createDeliveryStatistics(context, latestTasks, completedCustomerCount))
        updateScrollEffects()
    }

    internal fun attachHomeFooter(footer: View) {
        deliveryListSection.pageFooter = footer
    }

    internal val collectionNextCursor: String
        get() = deliveryListSection.getCollectionNextCursor()

    internal fun bindCollectionActions(
        selected: (DeliveryCollectionCard, DeliveryCollectionChoice) -> Unit,
        more: () -> Unit,
        revise: ((DeliveryCollectionCard) -> Unit)? = null,
        deposit: ((DeliveryCollectionCard, Boolean) -> Unit)? = null,
    ) {
        deliveryListSection.onCollectionSelected = selected
        deliveryListSection.onCollectionLoadMore = more
        deliveryListSection.onCollectionRevision = revise
        deliveryListSection.onCollectionDeposit = deposit
    }

    internal fun setCollectionSubmitting(key: String, submitting: Boolean) {
        deliveryListSection.setCollectionSubmitting(key, submitting)
    }

    internal fun appendCollections(page: DeliveryCollectionPagePayload) {
        deliveryListSection.submitCollections(page, append = true)
    }

    // Returns the list section's verdict. Only an accepted preview refreshes scroll effects and
    // schedules a scroll to the first card after layout.
    internal fun previewDelivery(
        customer: PendingDeliveryCustomer,
        draft: CustomerDeliveryCompletionDraft,
    ): Boolean {
        val accepted = deliveryListSection.previewDelivery(customer, draft)
        if (accepted) {
            updateScrollEffects()
            post { scrollToFirstCardStart() }
        }
        return accepted
    }

    internal fun attachReminders(row: PublicAssistanceBanner) {
        reminders = row
        statisticsPanel.setSupplementaryRow(row)
    }

    /** 账本首屏按当前分组渲染。 */
    internal fun applyHomePage(page: DeliveryHomePageData) {
        // Throws IllegalArgumentException when the page is for a different tab than the list
        // currently shows, so a late response for another tab is not applied.
        require(page.tab == selectedPageTab)
        // A page without a header keeps the previous header, so the statistics below can still
        // come from it.
        page.header?.let { homeHeader = it }
        currentPageGroup = page.group
        updateSharedPendingCounts(page)
        deliveryListSection.setPendingCustomerGroupFilter(selectedPageGroup)
        // A pending-payment page with no collection page clears the collections with an empty
        // payload and forgets the last page, so the next non-null page is always submitted.
        if (page.tab == "PENDING_PAYMENT" && page.collectionPage == null) {
            lastCollectionPage = null
            deliveryListSection.submitCollections(
                DeliveryCollectionPagePayload(
                    collections = emptyList(),
                    nextCursor = "",
                    totalCount = 0L,
                ),
            )
        }
        deliveryListSection.submitWorklist(
            pending = page.pending.map { it.toHomePendingCustomer() },
            pendingPayment = page.payments.map { it.toHomePaymentCustomer() },
            completed = page.completed.map { it.toHomeCompletedRecord() },
            replenishmentAdjustments = page.replenishments.map { it.toHomeReplenishmentRecord() },
            temporaryBalances = page.balances.map { it.toCompletedBalance() },
            pendingGroupCounts = page.groups?.let { groups ->
                buildMap {
                    // "all" holds the sum of every group count. For groups counted 3 and 5 the map
                    // is all=8 plus the two keys.
                    put("all", groups.sumOf { it.count })
                    groups.forEach { put(it.key, it.count) }
                }
            } ?: emptyMap(),
            keepServerOrder = true,
        )
        page.collectionPage?.takeIf { it !== lastCollectionPage }?.let { collectionPage ->
            deliveryListSection.submitCollections(collectionPage)
            lastCollectionPage = collectionPage
        }
        // The completed count is shown only when the header has a current task. Without one, every
        // statistic field is null.
        homeHeader?.let { header ->
            val task = header.currentTask
            statisticsPanel.showStatistics(
                createDeliveryStatisticItems(
                    context,
                    DeliveryTaskStatistics(
                        carriedGoodsBoxes = task?.carriedGoodsBoxes?.toLong(),
                        carriedEmptyBoxes = task?.carriedEmptyBoxes?.toLong(),
                        carriedChangeAmount = task?.carriedChangeAmount,
                        completedTaskCount = task?.let { header.completedCount.toLong() },
                    ),
                ),
            )
        }
        updateScrollEffects()
    }

    // Also called on its own to refresh the group row counts. The list's pending counts change
    // only for the PENDING_DELIVERY tab.
    internal fun updateSharedPendingCounts(page: DeliveryHomePageData) {
        page.header?.let { homeHeader = it }
        page.groups?.let { customerGroups ->
            pendingCustomerGroupRow.submitOptions(
                values = buildList {
                    // The "all" option always comes first and carries the summed count, converted
                    // to Int like each group's count.
                    add(
                        PendingDeliveryCustomerGroupOption(
                            key = "all",
                            name = context.getString(R.string.delivery_pending_group_all),
                            customerCount = customerGroups.sumOf { it.count }.toInt(),
                        ),
                    )
                    customerGroups.forEach { group ->
                        add(
                            PendingDeliveryCustomerGroupOption(
                                key = group.key,
                                name = group.name.ifBlank { context.getString(R.string.customer_category_ungrouped) },
                                customerCount = group.count.toInt(),
                            ),
                        )
                    }
                },
                selectedKey = page.group,
            )
        }
        val groups = page.groups
        if (groups != null && page.tab == "PENDING_DELIVERY") {
            deliveryListSection.updatePendingCounts(groups.associate { it.key to it.count } + ("all" to groups.sumOf { it.count }))
        }
    }

    // Lets the host reapply the header offset and sticky state after its own header changes,
    // without a scroll event.
    fun syncHeaderScrollState() {
        updateScrollEffects()
    }

    /** 让 ScrollView 保留主导权以便下拉，只在横向跟踪时临时接管滑动。*/
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Every event is passed to NearbyInteraction, even those consumed as part of a horizontal
        // swipe.
        NearbyInteraction.observe(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                horizontalSwipeDownX = event.x
                horizontalSwipeDownY = event.y
                isHorizontalSwipe = false
                // A gesture that starts on the customer group row is never treated as a page
                // swipe, so that row keeps its own touch handling.
                isHorizontalSwipeBlocked = isTouchInside(pendingCustomerGroupRow, event)
            }
            MotionEvent.ACTION_MOVE -> {
                if (isHorizontalSwipeBlocked) return super.dispatchTouchEvent(event)
                val deltaX = event.x - horizontalSwipeDownX
                val deltaY = event.y - horizontalSwipeDownY
                // A move becomes a swipe once horizontal travel passes the touch slop and exceeds
                // 1.25 times the vertical travel. With slop 16, dx 30 and dy 20 qualify (30 > 25),
                // but dy 26 does not (30 < 32.5).
                if (
                    !isHorizontalSwipe &&
                    abs(deltaX) > horizontalSwipeTouchSlop &&
                    abs(deltaX) > abs(deltaY) * HORIZONTAL_DIRECTION_RATIO
                ) {
                    isHorizontalSwipe = true
                    // Children, including the scroll view, receive a cancel so a started scroll or
                    // click ends. The parent is then barred from intercepting the rest of the
                    // gesture.
                    cancelCurrentChildGesture(event)
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                // Once claimed, moves are consumed here and never reach the scroll view.
                if (isHorizontalSwipe) return true
            }
            MotionEvent.ACTION_UP -> {
                if (isHorizontalSwipe) {
                    val deltaX = event.x - horizontalSwipeDownX
                    // A short swipe only ends tracking. A long one selects the neighbouring group,
                    // passing whether the finger moved left.
                    if (abs(deltaX) >= minimumHorizontalSwipeDistance) {
                        deliveryListSection.selectAdjacentGroup(deltaX < 0f)
                    }
                    finishHorizontalSwipe()
                    return true
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                if (isHorizontalSwipe) {
                    finishHorizontalSwipe()
                    return true
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    // Compares raw screen coordinates with the target's on-screen bounds, edges included. A view
    // that is not shown never counts as touched.
    private fun isTouchInside(target: View, event: MotionEvent): Boolean {
        if (!target.isShown) return false
        val location = IntArray(2)
        target.getLocationOnScreen(location)
        return event.rawX in location[0].toFloat()..(location[0] + target.width).toFloat() &&
            event.rawY in location[1].toFloat()..(location[1] + target.height).toFloat()
    }

    // Dispatches through super so the copied cancel event reaches children without going back
    // through the swipe tracking above. The copy is recycled after use.
    private fun cancelCurrentChildGesture(sourceEvent: MotionEvent) {
        val cancelEvent = MotionEvent.obtain(sourceEvent).apply { action = MotionEvent.ACTION_CANCEL }
        super.dispatchTouchEvent(cancelEvent)
        cancelEvent.recycle()
    }

    private fun finishHorizontalSwipe() {
        isHorizontalSwipe = false
        parent?.requestDisallowInterceptTouchEvent(false)
    }

    // The host receives a completion callback. When it is called, the indicator shows REFRESHING
    // with the new time for 650 ms, then the scroll view ends the refresh. Title feedback runs
    // only if the host reports the visible refresh as accepted.
    private fun performPullRefresh() {
        onRefreshRequested { visibleRefreshAccepted ->
            postDelayed(
                {
                    lastRefreshTime = formatCurrentTime()
                    deliveryListSection.updateRefreshIndicator(
                        scrollView.currentPullHeight,
                        PullRefreshState.REFRESHING,
                        lastRefreshTime,
                    )
                    scrollView.finishRefresh()
                    if (titleRefreshFeedbackPending) {
                        titleRefreshFeedbackPending = false
                        if (visibleRefreshAccepted) onTitleRefreshCompleted()
                    }
                },
                REFRESH_FEEDBACK_DURATION_MS,
            )
        }
    }

    // The sticky state and the selected group's card count are read before onGroupSelected,
    // because the callback can swap the cards and change the layout. With more than two cards, the
    // current scroll is kept as the limit so the page does not collapse during the swap.
    private fun handleGroupSelection(group: DeliveryListGroup) {
        val wasSticky = isGroupHeaderSticky
        val selectedCardCount = deliveryListSection.getCardCount(group)
        if (wasSticky && selectedCardCount > TWO_CARD_THRESHOLD) {
            // 切换分组会同步换入滚动高度不同的卡片，保存当前滚动位置作为列表布局完成前的接管基准。
            retainedGroupSwitchScrollLimit = scrollView.scrollY
        }
        onGroupSelected(group)
        // invoke returns Unit, which is never null, so the global refresh runs only when no
        // page-read callback is set.
        onPageReadRequested?.invoke() ?: OnlineRefreshBindings.refreshVisible()
        if (!wasSticky) return
        // Runs after the new cards are posted. If the header is still sticky, a long list scrolls
        // to its first card and a short one scrolls back to the top.
        deliveryListSection.post {
            if (!isGroupHeaderSticky) return@post
            if (selectedCardCount > TWO_CARD_THRESHOLD) scrollToFirstCardStart() else scrollToPageTop()
        }
    }

    private fun handlePendingCustomerGroupSelection(groupKey: String) {
        currentPageGroup = groupKey
        onCustomerGroupSelected(groupKey)
        deliveryListSection.setPendingCustomerGroupFilter(groupKey)
        onPageReadRequested?.invoke() ?: OnlineRefreshBindings.refreshVisible()
        updateScrollEffects()
    }

    // Target = list top + first card top − sticky header height + current header offset. For 300,
    // 120, 80 and 40 this gives 380. The target is stored as the retained limit so
    // calculateMaximumScroll allows it before the list finishes layout. Nothing happens when the
    // list has no card.
    private fun scrollToFirstCardStart() {
        val firstCardTop = deliveryListSection.getCurrentFirstCardTop() ?: return
        retainedGroupSwitchScrollLimit = deliveryListSection.top +
            firstCardTop -
            deliveryListSection.stickyHeaderView.height +
            onHeaderScrollOffsetChanged(scrollView.scrollY)
        scrollView.scrollTo(0, retainedGroupSwitchScrollLimit)
        updateScrollEffects()
    }

    private fun scrollToPageTop() {
        retainedGroupSwitchScrollLimit = 0
        scrollView.scrollTo(0, 0)
        updateScrollEffects()
    }

    // Reaching scroll 0 discards any retained limit. The content is translated by the header
    // offset, and the sticky check uses the scroll minus that offset.
    private fun updateScrollEffects() {
        val headerOffset = onHeaderScrollOffsetChanged(scrollView.scrollY)
        latestHeaderConsumedOffset = headerOffset
        if (scrollView.scrollY == 0) retainedGroupSwitchScrollLimit = 0
        pageContent.translationY = headerOffset.toFloat()
        // 主滚动同步后，置顶层只需要读取收敛后的内容坐标，不再额外注册一套滚动回调。
        updateStickyGroupTabs(scrollView.scrollY - headerOffset)
    }

    // Returns 0 before the first layout or when there are no cards. Otherwise the page can scroll
    // until the last card's bottom reaches the avoidance line.
    private fun calculateMaximumScroll(): Int {
        if (!isLaidOut || height <= 0) return 0
        val lastCardBottom = deliveryListSection.getCurrentLastCardBottom() ?: return 0
        val contentDeliveryBottom = deliveryListSection.top + lastCardBottom
        // 卡片底边已进入悬浮按钮的避让区时不再向上穿越，避免按钮遮住列表收尾。
        val baseDeliveryBottom = height - dp(MAIN_MENU_OBSTRUCTION_HEIGHT_DP)
        // While the header is sticky the scroll-top button is visible, so the line moves up to the
        // button's top minus a gap if that is higher.
        val deliveryBottom = if (isGroupHeaderSticky && scrollTopButton.isLaidOut) {
            val buttonObstructionBottom = scrollTopButton.top - dp(RETURN_BUTTON_CONTENT_GAP_DP)
            minOf(baseDeliveryBottom, buttonObstructionBottom)
        } else {
            baseDeliveryBottom
        }
        // 最大滚动不小于分组切换时保留的滚动位置。
        val ownLimit = (contentDeliveryBottom - deliveryBottom).coerceAtLeast(0) + latestHeaderConsumedOffset
        return maxOf(ownLimit, retainedGroupSwitchScrollLimit)
    }

    // The header becomes sticky once the effective scroll reaches its content position. It is then
    // translated down by the overshoot, capped at the space left below it in the list. For sticky
    // top 400, travel 1880 and effective scroll 500, it moves 100.
    private fun updateStickyGroupTabs(effectiveScrollY: Int) {
        val stickyHeaderView = deliveryListSection.stickyHeaderView
        // 用当前控件坐标实时推导吸附点，不固化启动时的高度。
        val contentStickyTop = deliveryListSection.top + stickyHeaderView.top
        val stickyTravel = (deliveryListSection.height - stickyHeaderView.bottom).coerceAtLeast(0)
        val contentTopPadding = (effectiveScrollY - contentStickyTop).coerceIn(0, stickyTravel)
        // 主滚动和 header 偏移稳定后的收敛位置，才是置顶层应呈现的真实内容坐标。
        val shouldSticky = effectiveScrollY >= contentStickyTop
        deliveryListSection.setStickyHeaderMode(shouldSticky)
        if (isGroupHeaderSticky != shouldSticky) {
            isGroupHeaderSticky = shouldSticky
            // The scroll-top button is shown only while the header is sticky, and its visibility
            // changes only when that state flips.
            scrollTopButton.visibility = if (shouldSticky) View.VISIBLE else View.GONE
        }
        // 置顶时直接平移同一个控件。
        stickyHeaderView.translationY = contentTopPadding.toFloat()
        // Elevation appears only while the header is actually displaced, so it casts no shadow at
        // its natural position.
        stickyHeaderView.elevation = if (contentTopPadding > 0) dp(STICKY_HEADER_ELEVATION_DP).toFloat() else 0f
    }

    // Creates a formatter per call with the default locale. The result is shown as the last
    // refresh time.
    private fun formatCurrentTime(): String {
        return SimpleDateFormat(REFRESH_TIME_PATTERN, Locale.getDefault()).format(Date())
    }

    private companion object {
        /**
         * Delay before a finished refresh is confirmed, so the refreshing state stays visible
         * briefly.
         */
        const val REFRESH_FEEDBACK_DURATION_MS = 650L
        const val REFRESH_TIME_PATTERN = "HH:mm:ss"
        const val HORIZONTAL_DIRECTION_RATIO = 1.25f
        const val SCROLL_TOP_BUTTON_BOTTOM_MARGIN_DP = 96
        const val SCROLL_TOP_BUTTON_HEIGHT_DP = 42
        const val MAIN_MENU_OBSTRUCTION_HEIGHT_DP = 84
        const val RETURN_BUTTON_CONTENT_GAP_DP = 16
        const val MINIMUM_HORIZONTAL_SWIPE_DISTANCE_DP = 56
        const val STICKY_HEADER_ELEVATION_DP = 8
        /**
         * More than this many cards counts as a long list when restoring scroll after a group
         * switch.
         */
        const val TWO_CARD_THRESHOLD = 2
    }
}
