/*
 * Builds a vertical section with a row of group tabs over a host frame that holds one card list
 * page at a time, one page for each delivery group. Callers feed data through submitWorklist,
 * submitCollections, previewDelivery and the other mutators. Each mutator stores the new state in
 * private fields and then calls showGroup, which clears the host and rebuilds the selected group's
 * page from those fields. A sliding indicator in the tab row is positioned by code posted to run
 * after layout, and a sticky mode restyles the tab row as a flat bar. Card actions leave through
 * the constructor lambdas and the nullable on-callbacks, and local collection previews live in one
 * DeliveryCollectionPreviewState that feeds the pending, pending-payment and completed pages.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.openCardCustomerProfile
import com.zendalia.deviceinfo.data.network.DeliveryCollectionPagePayload
import com.zendalia.deviceinfo.data.network.DeliveryCollectionPayload
import com.zendalia.deviceinfo.data.network.DeliveryPendingCard
import com.zendalia.deviceinfo.nearby.NearbyCardHost
import com.zendalia.deviceinfo.nearby.NearbyInteraction

import java.math.BigDecimal
import java.time.LocalTime
import java.time.format.DateTimeFormatter

internal class DeliveryListSection @JvmOverloads constructor(
    context: Context,
    private val initialGroup: DeliveryListGroup = DeliveryListGroup.PENDING_DELIVERY,
    private val onGroupSelected: (DeliveryListGroup) -> Unit = {},
    private val onCustomerAction: (PendingDeliveryCustomerAction, PendingDeliveryCustomer) -> Unit = { _, _ -> },
    private val onPaymentMessage: (Int, MessageType) -> Unit = { _, _ -> },
    private val onPendingPaymentAction: (
        PendingPaymentCustomerAction,
        PendingPaymentCustomer
    ) -> Unit = { _, _ -> },
    private val pendingCardsReadOnly: Boolean = false,
    private val pendingPaymentCardsReadOnly: Boolean = false,
    private val showCompletedLedgerDifferences: Boolean = false,
    private val inlineCollectionPreview: Boolean = false,
    private val showPendingPaymentGroup: Boolean = true,
    private val completedPendingText: String = "待收款",
    private val highlightCompletedUnpaid: Boolean = false,
    private val completedCustomerProfiles: Boolean = false
) : LinearLayout(context) {
    // This list sets the tab order, the index that positions the indicator, and the neighbours
    // used by selectAdjacentGroup. When the payment group is hidden only two tabs exist, and
    // showGroup ignores any request for PENDING_PAYMENT.
    private val visibleGroups = if (showPendingPaymentGroup) {
        DeliveryListGroup.entries
    } else {
        listOf(DeliveryListGroup.PENDING_DELIVERY, DeliveryListGroup.COMPLETED)
    }
    // Reset by begin() at each pending page build; every pending card is then wrapped under its
    // taskKey. It is internal so the host can reach the wrapped cards.
    internal val nearbyCards = NearbyCardHost(context)
    // Local, not yet submitted collections: deliveredKeys hides pending cards, pending feeds the
    // pending-payment page and completed feeds the completed page.
    private val collectionPreview = DeliveryCollectionPreviewState()
    // Server-backed pending collections, either replaced or appended by submitCollections and
    // cleared by clearTaskScopedWorklist.
    private var serverCollections: List<DeliveryCollectionCard> = emptyList()
    private var serverCollectionTotal = 0L
    // Paging cursor from the last collections page; an empty value means no further page, so no
    // load-more row is shown.
    private var serverCollectionNextCursor = ""
    /** Keeps the server-provided order instead of reprioritizing pending deliveries locally. */
    private var serverPendingOrder = false
    // Keys whose submit is in flight; cards with these keys render with submitting = true until
    // setCollectionSubmitting clears them.
    private val collectionKeysAwaitingSubmitResult = mutableSetOf<String>()
    // Every rebuild creates new card views, so the expanded state is kept here by collection key
    // and handed back to each new card.
    private val expandedCollectionKeys = mutableSetOf<String>()
    internal val collectionMethodSheet = DeliveryCollectionMethodSheet(context)
    internal val completedDetailSheet = CompletedDeliveryDetailSheet(context)
    // Filled by createGroupTab while groupTabsContainer is being initialised, so it must be
    // declared before that property.
    private val groupTabViews = mutableMapOf<DeliveryListGroup, DeliveryGroupTabViews>()
    private val groupIndicatorInterpolator = AccelerateDecelerateInterpolator()
    // Kotlin initialises properties in declaration order, so the divider and indicator must exist
    // before createGroupTabs adds them as children; declared later, null would reach addView.
    private val groupDividerView = createGroupDivider()
    private val groupIndicatorView = createGroupIndicator()
    private val groupTabsContainer = createGroupTabs()
    // Added with zero height in init; its visible height comes only from updateRefreshIndicator.
    private val refreshIndicator = PagePullRefreshIndicator(context)
    // Holds exactly one child, the current page, which showGroup replaces on every call.
    private val listHost = FrameLayout(context)
    private val paymentActionHandler = PendingPaymentActionHandler(context, onPaymentMessage)
    private var isStickyHeaderMode = false
    private var pendingDeliveryPlans: List<PendingDeliveryCustomer> = emptyList()
    /** Server-side pending counts keyed by customer group key. */
    private var pendingDeliveryGroupCounts: Map<String, Long> = emptyMap()
    private var pendingPaymentPlans: List<PendingPaymentCustomer> = emptyList()
    private var completedDeliveryRecords: List<CompletedDeliveryRecord> = emptyList()
    private var completedReplenishmentRecords: List<CompletedReplenishmentRecord> = emptyList()
    private var completedTemporaryBalanceRecords: List<CompletedTemporaryBalanceRecord> = emptyList()
    // Falls back to PENDING_DELIVERY when the requested group is hidden, for example
    // PENDING_PAYMENT with showPendingPaymentGroup false.
    private var selectedGroup = initialGroup.takeIf { it in visibleGroups } ?: DeliveryListGroup.PENDING_DELIVERY
    // The key "all" matches every customer and is also the total entry in the server count map
    // that removeSharedTask decrements.
    private var selectedPendingCustomerGroupKey = "all"
    // Nullable hooks set by the host after construction. When onCollectionOpen or
    // onCompletedDetails is null, the card falls back to this section's own sheets; the others
    // then do nothing.
    internal var onCollectionSelected: ((DeliveryCollectionCard, DeliveryCollectionChoice) -> Unit)? = null
    internal var onCollectionRevision: ((DeliveryCollectionCard) -> Unit)? = null
    internal var onCollectionDeposit: ((DeliveryCollectionCard, Boolean) -> Unit)? = null
    internal var onCollectionOpen: ((DeliveryCollectionCard) -> Unit)? = null
    internal var onCollectionDisplay: ((DeliveryCollectionCard) -> Unit)? = null
    internal var onCollectionLoadMore: (() -> Unit)? = null
    internal var onCompletedDetails: ((
        DeliveryCollectionCard,
        CompletedDeliveryRecord?
    ) -> Unit)? = null
    // When the footer is visible, each page build moves it to the end of the card column, even
    // when the list itself is empty.
    internal var pageFooter: View? = null

    // Children are stacked top-down: tabs, then the refresh indicator, then the list host. The
    // host's minimum height is at least 520dp or the full screen height; with a reserve of 0, a
    // 2400px screen at density 3 gives max(1560, 2400) = 2400px. The first page is built without
    // notifying, so onGroupSelected never fires during construction.
    init {
        orientation = VERTICAL
        setPadding(0, dp(4), 0, 0)
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        addView(
            groupTabsContainer,
            LayoutParams(LayoutParams.MATCH_PARENT, dp(GROUP_TABS_HEIGHT_DP)).apply {
                marginStart = dp(GROUP_TABS_HORIZONTAL_MARGIN_DP)
                marginEnd = dp(GROUP_TABS_HORIZONTAL_MARGIN_DP)
            }
        )
        addView(refreshIndicator, LayoutParams(LayoutParams.MATCH_PARENT, 0))
        addView(
            listHost,
            withTopMargin(
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
                dp(LIST_CONTENT_TOP_GAP_DP)
            )
        )
        listHost.minimumHeight = maxOf(
            dp(MINIMUM_LIST_HEIGHT_DP),
            resources.displayMetrics.heightPixels - dp(LIST_VIEWPORT_RESERVE_DP)
        )
        showGroup(selectedGroup, notifySelection = false)
    }

    // The tab container is exposed so a scrolling host can pin it; setStickyHeaderMode changes its
    // look to match.
    val stickyHeaderView: View
        get() = groupTabsContainer

    // Checks only server collections, not local previews, and both key and version must match, so
    // a card that was revised to a newer version returns false for the older version.
    internal fun hasPendingCollection(key: String, version: Long): Boolean {
        return serverCollections.any { card ->
            card.collectionKey == key && card.version == version
        }
    }

    // Three layers share the padded frame: the divider pinned to the bottom, the indicator behind
    // the labels, and the evenly weighted tab row on top. The indicator's width and offset come
    // from the container width, so the layout listener recomputes them without animation whenever
    // the width changes, including the first real layout.
    private fun createGroupTabs(): FrameLayout {
        return FrameLayout(context).apply {
            setPadding(
                dp(GROUP_TABS_INNER_PADDING_DP),
                dp(GROUP_TABS_INNER_PADDING_DP),
                dp(GROUP_TABS_INNER_PADDING_DP),
                dp(GROUP_TABS_INNER_PADDING_DP)
            )
            background = BusinessVisualStyle.createSurface(
                context = context,
                fillColorRes = R.color.delivery_tabs_background,
                cornerRadiusDp = GROUP_TABS_CORNER_RADIUS_DP
            )
            addView(
                groupDividerView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    dp(STICKY_DIVIDER_HEIGHT_DP),
                    Gravity.BOTTOM
                )
            )
            addView(
                groupIndicatorView,
                FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT)
            )
            val row = LinearLayout(context).apply {
                orientation = HORIZONTAL
                visibleGroups.forEach { group ->
                    addView(
                        createGroupTab(group),
                        LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    )
                }
            }
            addView(
                row,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
                val containerWidthChanged = right - left != oldRight - oldLeft
                if (containerWidthChanged) {
                    updateGroupIndicator(animated = false)
                }
            }
        }
    }

    // Visible only in sticky mode, where it separates the flat tab bar from the content below.
    private fun createGroupDivider(): View {
        return View(context).apply {
            setBackgroundColor(context.getColor(R.color.page_section_divider))
            visibility = GONE
        }
    }

    // Starts with width 0; updateGroupIndicator later sets its width and translationX once the
    // container has been measured.
    private fun createGroupIndicator(): View {
        return View(context).apply {
            background = BusinessVisualStyle.createSurface(
                context = context,
                fillColorRes = R.color.card_background,
                cornerRadiusDp = GROUP_TAB_CORNER_RADIUS_DP
            )
        }
    }

    // Each tab registers its container and label in groupTabViews so updateGroupTabStates can
    // restyle it. A tap goes through showGroup with notifySelection true, which animates the
    // indicator and reports the choice.
    private fun createGroupTab(group: DeliveryListGroup): LinearLayout {
        val label = TextView(context).apply {
            gravity = Gravity.CENTER
            text = context.getString(group.labelRes)
            textSize = 15f
        }

        return LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            contentDescription = context.getString(group.labelRes)
            setOnClickListener { showGroup(group, notifySelection = true) }
            addView(
                label,
                LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
                )
            )
            groupTabViews[group] = DeliveryGroupTabViews(containerView = this, labelView = label)
        }
    }

    internal fun revealPendingTasks() {
        showGroup(DeliveryListGroup.PENDING_DELIVERY, notifySelection = true)
    }

    // Every call discards the old page and builds a fresh one from the stored fields, so any
    // view-only state is lost unless it is kept in a field such as expandedCollectionKeys.
    // notifySelection also decides whether the indicator animates, so programmatic refreshes move
    // it without animation.
    private fun showGroup(group: DeliveryListGroup, notifySelection: Boolean) {
        if (group !in visibleGroups) return
        selectedGroup = group
        updateGroupTabStates(indicatorAnimated = notifySelection)
        listHost.removeAllViews()
        listHost.addView(
            createListPage(group),
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        )
        if (notifySelection) {
            onGroupSelected(group)
        }
    }

    fun refreshCurrentGroup() {
        showGroup(selectedGroup, notifySelection = false)
    }

    internal val currentGroup: DeliveryListGroup
        get() = selectedGroup

    // Upserts the plan, switches to the pending tab with notification, and returns the updated
    // list so the caller can keep its own copy in step.
    fun addPendingDeliveryPlan(plan: PendingDeliveryCustomer): List<PendingDeliveryCustomer> {
        pendingDeliveryPlans = upsertPendingDeliveryCustomer(pendingDeliveryPlans, plan)
        showGroup(DeliveryListGroup.PENDING_DELIVERY, notifySelection = true)
        return pendingDeliveryPlans
    }

    // Replaces every list at once rather than merging. keepServerOrder goes back to false on any
    // call that omits it, which turns local prioritisation back on.
    fun submitWorklist(
        pending: List<PendingDeliveryCustomer>,
        pendingPayment: List<PendingPaymentCustomer>,
        completed: List<CompletedDeliveryRecord>,
        replenishmentAdjustments: List<CompletedReplenishmentRecord>,
        temporaryBalances: List<CompletedTemporaryBalanceRecord>,
        pendingGroupCounts: Map<String, Long> = emptyMap(),
        keepServerOrder: Boolean = false
    ) {
        serverPendingOrder = keepServerOrder
        pendingDeliveryPlans = pending
        pendingDeliveryGroupCounts = pendingGroupCounts
        pendingPaymentPlans = pendingPayment
        completedDeliveryRecords = completed
        completedReplenishmentRecords = replenishmentAdjustments
        completedTemporaryBalanceRecords = temporaryBalances
        showGroup(selectedGroup, notifySelection = false)
    }

    /** Drops collections, previews and completed records while keeping the pending deliveries. */
    fun clearTaskScopedWorklist() {
        serverCollections = emptyList()
        serverCollectionTotal = 0L
        serverCollectionNextCursor = ""
        collectionKeysAwaitingSubmitResult.clear()
        collectionPreview.clear()
        collectionMethodSheet.dismiss()
        completedDetailSheet.dismiss()
        pendingPaymentPlans = emptyList()
        completedDeliveryRecords = emptyList()
        completedReplenishmentRecords = emptyList()
        completedTemporaryBalanceRecords = emptyList()
        showGroup(selectedGroup, notifySelection = false)
    }

    // The page is rebuilt only when the pending tab is showing; otherwise the new filter applies
    // at the next build of that page.
    fun setPendingCustomerGroupFilter(groupKey: String) {
        selectedPendingCustomerGroupKey = groupKey
        if (selectedGroup == DeliveryListGroup.PENDING_DELIVERY) {
            showGroup(selectedGroup, notifySelection = false)
        }
    }

    // Steps one tab along visibleGroups. At COMPLETED, index 2 of 3, asking for next gives index
    // 3, which is out of range, so nothing changes and false is returned.
    fun selectAdjacentGroup(next: Boolean): Boolean {
        val currentIndex = visibleGroups.indexOf(selectedGroup)
        val targetIndex = currentIndex + if (next) 1 else -1
        if (targetIndex !in visibleGroups.indices) return false
        showGroup(visibleGroups[targetIndex], notifySelection = true)
        return true
    }

    // Pending counts the customers after ordering, preview removal and group filtering.
    // Pending-payment counts server plus preview cards, without the load-more row. Completed sums
    // preview and all three record lists.
    fun getCardCount(group: DeliveryListGroup): Int =
        when (group) {
            DeliveryListGroup.PENDING_DELIVERY -> pendingDeliveryCustomers().size
            DeliveryListGroup.PENDING_PAYMENT -> serverCollections.size + collectionPreview.getPending().size
            DeliveryListGroup.COMPLETED -> completedDeliveryRecords.size +
                collectionPreview.getCompleted().size +
                completedReplenishmentRecords.size +
                completedTemporaryBalanceRecords.size
        }

    /** Top of the first card in this section's coordinates, or null when the page shows no card column. */
    fun getCurrentFirstCardTop(): Int? {
        // An empty-state page is a FrameLayout, so the cast fails and null is returned. The top is
        // summed through three coordinate spaces, for example listHost 52 + column 0 + card 0 =
        // 52. When only the footer is shown, the first child is the footer.
        val contentColumn = listHost.getChildAt(0) as? LinearLayout ?: return null
        val firstCard = contentColumn.getChildAt(0) ?: return null

        return listHost.top + contentColumn.top + firstCard.top
    }

    /** Bottom of the last card in this section's coordinates, or null when the page shows no card column. */
    fun getCurrentLastCardBottom(): Int? {
        val contentColumn = listHost.getChildAt(0) as? LinearLayout ?: return null
        val lastCard = contentColumn.getChildAt(contentColumn.childCount - 1) ?: return null

        return listHost.top + contentColumn.top + lastCard.bottom
    }

    // Does nothing if the mode is unchanged. Sticky mode turns the rounded, inset pill strip into
    // a flat full-width bar with no outline, a visible bottom divider, and a 2dp accent underline
    // in place of the pill. Non-sticky mode restores the margins, padding, rounded background and
    // outline from the background shape. The indicator then jumps to its place without animation.
    fun setStickyHeaderMode(sticky: Boolean) {
        if (isStickyHeaderMode == sticky) return
        isStickyHeaderMode = sticky
        val tabsParams = groupTabsContainer.layoutParams as LayoutParams
        tabsParams.marginStart = if (sticky) 0 else dp(GROUP_TABS_HORIZONTAL_MARGIN_DP)
        tabsParams.marginEnd = if (sticky) 0 else dp(GROUP_TABS_HORIZONTAL_MARGIN_DP)
        groupTabsContainer.layoutParams = tabsParams
        val variableInset = if (sticky) 0 else dp(GROUP_TABS_INNER_PADDING_DP)
        groupTabsContainer.setPadding(variableInset, variableInset, variableInset, variableInset)
        groupTabsContainer.background = BusinessVisualStyle.createSurface(
            context = context,
            fillColorRes = if (sticky) {
                R.color.card_background
            } else {
                R.color.delivery_tabs_background
            },
            cornerRadiusDp = if (sticky) 0 else GROUP_TABS_CORNER_RADIUS_DP
        )
        groupTabsContainer.outlineProvider = if (sticky) null else ViewOutlineProvider.BACKGROUND
        groupDividerView.visibility = if (sticky) VISIBLE else GONE
        val indicatorParams = (
            groupIndicatorView.layoutParams as FrameLayout.LayoutParams
            ).apply {
                height = if (sticky) dp(STICKY_INDICATOR_HEIGHT_DP) else FrameLayout.LayoutParams.MATCH_PARENT
                gravity = if (sticky) Gravity.BOTTOM else Gravity.NO_GRAVITY
            }
        groupIndicatorView.layoutParams = indicatorParams
        groupIndicatorView.background = BusinessVisualStyle.createSurface(
            context = context,
            fillColorRes = if (sticky) R.color.accent else R.color.card_background,
            cornerRadiusDp = if (sticky) 0 else GROUP_TAB_CORNER_RADIUS_DP
        )
        updateGroupTabStates(indicatorAnimated = false)
    }

    fun updateRefreshIndicator(visibleHeight: Int, state: PullRefreshState, lastRefreshTime: String) {
        refreshIndicator.update(visibleHeight, state, lastRefreshTime)
    }

    // Only the completed tab's label changes text, and only when inlineCollectionPreview is on. A
    // count of 5 formats the label together with 5, and a count of 0 restores the plain label.
    // Colours differ by sticky mode and selection, and the selected label is bold.
    private fun updateGroupTabStates(indicatorAnimated: Boolean) {
        groupTabViews.forEach { (group, views) ->
            val withLedgerCount = inlineCollectionPreview &&
                group == DeliveryListGroup.COMPLETED
            if (withLedgerCount) {
                val count = getCardCount(group)
                views.labelView.text = if (count > 0) {
                    context.getString(
                        R.string.delivery_collection_completed_count,
                        context.getString(group.labelRes),
                        count
                    )
                } else {
                    context.getString(group.labelRes)
                }
            }
            val selected = group == selectedGroup
            views.labelView.setTextColor(
                when {
                    isStickyHeaderMode && selected -> context.getColor(R.color.primary_text)
                    isStickyHeaderMode -> context.getColor(R.color.primary_text)
                    selected -> context.getColor(R.color.delivery_control_navy)
                    else -> context.getColor(R.color.secondary_text)
                }
            )
            views.labelView.setTypeface(
                Typeface.DEFAULT,
                if (selected) Typeface.BOLD else Typeface.NORMAL
            )
            views.containerView.isSelected = selected
        }
        updateGroupIndicator(animated = indicatorAnimated)
    }

    // Posted so the container has a measured width. A width of 0 or less skips the work, and the
    // layout listener calls again once a width exists. With 300px available and three tabs, each
    // tab is 100px; in sticky mode at density 1 the indicator is 70px, so tab 1 gets x = 100 +
    // (100 - 70) / 2 = 115, measured from the padded left edge.
    private fun updateGroupIndicator(animated: Boolean) {
        groupTabsContainer.post {
            val availableWidth =
                groupTabsContainer.width - groupTabsContainer.paddingStart - groupTabsContainer.paddingEnd
            if (availableWidth <= 0) return@post
            val tabWidth = availableWidth / visibleGroups.size
            val indicatorWidth = if (isStickyHeaderMode) {
                dp(STICKY_INDICATOR_WIDTH_DP).coerceAtMost(tabWidth)
            } else {
                tabWidth
            }
            val indicatorParams = groupIndicatorView.layoutParams as FrameLayout.LayoutParams
            if (indicatorParams.width != indicatorWidth) {
                indicatorParams.width = indicatorWidth
                groupIndicatorView.layoutParams = indicatorParams
            }
            val selectedIndex = visibleGroups.indexOf(selectedGroup)
            val targetTranslationX =
                selectedIndex * tabWidth.toFloat() + (tabWidth - indicatorWidth) / 2f
            // A running slide is cancelled first, so quick successive taps never leave two
            // animations pulling the indicator to different tabs.
            groupIndicatorView.animate().cancel()
            // The slide animates only once the indicator has been laid out; before that its
            // position is set directly.
            if (animated && groupIndicatorView.isLaidOut) {
                groupIndicatorView.animate()
                    .translationX(targetTranslationX)
                    .setDuration(GROUP_INDICATOR_ANIMATION_DURATION_MS)
                    .setInterpolator(groupIndicatorInterpolator)
                    .start()
            } else {
                groupIndicatorView.translationX = targetTranslationX
            }
        }
    }

    private fun createListPage(group: DeliveryListGroup): View {
        return when (group) {
            DeliveryListGroup.PENDING_DELIVERY -> createPendingDeliveryPage()
            DeliveryListGroup.PENDING_PAYMENT -> createPendingPaymentPage()
            DeliveryListGroup.COMPLETED -> createCompletedRecordsPage()
        }
    }

    // Stores the counts and, if a view tagged as the pending heading is in the tree, rewrites its
    // text. A missing entry for the selected group shows 0.
    internal fun updatePendingCounts(counts: Map<String, Long>) {
        pendingDeliveryGroupCounts = counts
        val heading: TextView? = findViewWithTag("delivery.pending.heading")
        if (heading != null) {
            heading.text = context.getString(
                R.string.delivery_pending_customer_count,
                counts[selectedPendingCustomerGroupKey] ?: 0L
            )
        }
    }

    // Does nothing for an unknown key. Counts are keyed "group:<id>" or "ungrouped", plus "all".
    // Removing a customer of group 7 from {all=3, group:7=1, ungrouped=2} gives {all=2, group:7=0,
    // ungrouped=2}, and counts never go below 0. Only the heading is updated here; the card list
    // changes at the next showGroup.
    internal fun removeSharedTask(key: String) {
        val removed = pendingDeliveryPlans.firstOrNull { it.taskKey == key } ?: return
        pendingDeliveryPlans = pendingDeliveryPlans.filter { it.taskKey != key }
        val removedGroupKey = removed.customerGroupId?.let { "group:$it" } ?: "ungrouped"
        pendingDeliveryGroupCounts = pendingDeliveryGroupCounts.mapValues { (groupKey, count) ->
            if (groupKey == removedGroupKey || groupKey == "all") {
                (count - 1L).coerceAtLeast(0L)
            } else {
                count
            }
        }
        val heading: TextView? = findViewWithTag("delivery.pending.heading")
        if (heading != null) {
            // Without a server count for the selected group, the heading falls back to the number
            // of filtered local customers.
            heading.text = context.getString(
                R.string.delivery_pending_customer_count,
                pendingDeliveryGroupCounts[selectedPendingCustomerGroupKey]
                    ?: pendingDeliveryCustomers().size.toLong()
            )
        }
    }

    private fun createPendingDeliveryPage(): View {
        // begin() must run before any wrap call so that nearbyCards starts from this page's set of
        // cards.
        nearbyCards.begin()
        val customers = pendingDeliveryCustomers()
        val leadingRows = emptyList<View>()
        val headingRows = if (leadingRows.isEmpty()) {
            emptyList()
        } else {
            listOf(
                TextView(context).apply {
                    tag = "delivery.pending.heading"
                    text = context.getString(
                        R.string.delivery_pending_customer_count,
                        pendingDeliveryGroupCounts[selectedPendingCustomerGroupKey] ?: customers.size.toLong()
                    )
                    textSize = 13f
                    setTextColor(context.getColor(R.color.delivery_control_navy))
                    includeFontPadding = false
                    setPadding(dp(7), 0, dp(7), 0)
                }
            )
        }
        // Move availability is computed against the whole filtered list, so the first card cannot
        // move up. A non-null canMoveUp or canMoveDown sent by the server takes precedence over
        // the local result.
        val customerViews = customers.map { customer ->
            val movementAvailability = pendingDeliveryMovementAvailability(
                customers = customers,
                customerId = customer.customerId
            )
            val card = PendingDeliveryCustomerItem(context).apply {
                bind(
                    customer = customer,
                    canMoveUp = customer.canMoveUp ?: movementAvailability.canMoveUp,
                    canMoveDown = customer.canMoveDown ?: movementAvailability.canMoveDown,
                    onAction = this@DeliveryListSection::handlePendingDeliveryAction,
                    showActions = !pendingCardsReadOnly
                )
            }
            nearbyCards.wrap(customer.taskKey, card)
        }
        return createCardListContent(
            DeliveryListGroup.PENDING_DELIVERY,
            leadingRows + headingRows + customerViews
        )
    }

    // Builds a standalone card from a network card for the nearby host. Here a null move flag
    // means false, unlike the pending page, where null falls back to the computed availability.
    internal fun nearbyCard(card: DeliveryPendingCard): View {
        val customer = card.toHomePendingCustomer()
        return PendingDeliveryCustomerItem(context).apply {
            bind(
                customer = customer,
                canMoveUp = customer.canMoveUp == true,
                canMoveDown = customer.canMoveDown == true,
                onAction = this@DeliveryListSection::handlePendingDeliveryAction,
                showActions = !pendingCardsReadOnly
            )
        }
    }

    // Every touch in the section is shown to NearbyInteraction before normal dispatch; the
    // dispatch result is not changed.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        NearbyInteraction.observe(ev)
        return super.dispatchTouchEvent(ev)
    }

    internal fun handlePendingDeliveryAction(
        action: PendingDeliveryCustomerAction,
        customer: PendingDeliveryCustomer
    ) {
        onCustomerAction(action, customer)
    }

    private fun createPendingPaymentPage(): View {
        return createCardListContent(
            DeliveryListGroup.PENDING_PAYMENT,
            pendingPaymentPlans.map { customer ->
                PendingPaymentCustomerItem(context).apply {
                    bind(customer, { action, item ->
                        if (action in COORDINATED_PAYMENT_ACTIONS) onPendingPaymentAction(action, item)
                        else paymentActionHandler.handle(action, item)
                    }, showActions = !pendingPaymentCardsReadOnly)
                }
            } + collectionPreviewCards()
        )
    }

    // Local preview completions come first, in their stored order. The three kinds of backend
    // record are merged and sorted newest first; for example delivery 1000, balance 2000 and
    // replenishment 3000 show as replenishment, balance, delivery. TimedCompletedCard holds a view
    // factory, so views are created only after sorting.
    private fun createCompletedRecordsPage(): View {
        val previewCards = collectionPreview.getCompleted().map { card ->
            createCollectionCard(card)
        }
        val backendCards = (
            completedDeliveryRecords
                .map { record ->
                    TimedCompletedCard(record.completedAtEpochMillis) {
                        createCollectionCard(
                            card = record.toCollectionCard(),
                            sourceRecord = record
                        )
                    }
                } +
                completedReplenishmentRecords
                    .map { record ->
                        TimedCompletedCard(record.completedAtEpochMillis) {
                            CompletedReplenishmentItem(context).apply { bind(record) }
                        }
                    } +
                completedTemporaryBalanceRecords
                    .map { record ->
                        TimedCompletedCard(record.completedAtEpochMillis) {
                            CompletedTemporaryBalanceItem(context).apply { bind(record) }
                        }
                    }
            )
            .sortedByDescending { it.completedAtEpochMillis }
            .map { it.createView() }
        return createCardListContent(
            DeliveryListGroup.COMPLETED,
            previewCards + backendCards
        )
    }

    // An empty list still gets a card column when the footer is visible, so the footer can be
    // attached; otherwise an empty-state message is shown. The footer is detached from its
    // previous page first, because a view with a parent cannot be added again. The 154dp bottom
    // padding leaves room after the last card.
    private fun createCardListContent(group: DeliveryListGroup, cardViews: List<View>): View {
        val content = if (cardViews.isEmpty()) {
            if (pageFooter?.visibility == VISIBLE) createCardsContainer(cardViews)
            else createEmptyStateContainer(group)
        } else {
            createCardsContainer(cardViews)
        }
        content.contentDescription = context.getString(group.labelRes)
        (pageFooter?.takeIf { it.visibility == VISIBLE })?.let { footer ->
            (footer.parent as? ViewGroup)?.removeView(footer)
            content.addView(footer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        content.setPadding(content.paddingLeft, content.paddingTop, content.paddingRight, dp(SCROLL_END_PADDING_DP))
        content.minimumHeight = dp(MINIMUM_LIST_HEIGHT_DP)
        return content
    }

    // Cards are spaced 8dp apart, but the pending heading row and the card just above it use 4dp.
    private fun createCardsContainer(cardViews: List<View>): LinearLayout {
        return LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(8), 0, dp(8), 0)
            cardViews.forEachIndexed { index, cardView ->
                val cardParams = createCustomerCardLayoutParams()
                val appliesSpecialRule = cardView.tag == "delivery.pending.heading" ||
                    cardViews.getOrNull(index + 1)?.tag == "delivery.pending.heading"
                if (appliesSpecialRule) {
                    cardParams.bottomMargin = dp(4)
                }
                addView(cardView, cardParams)
            }
        }
    }

    private fun createCustomerCardLayoutParams(): LayoutParams {
        return LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(CUSTOMER_CARD_GAP_DP)
        }
    }

    // Orders the plans (server order or local priority), hides deliveries that already have a
    // local preview, then applies the group filter. The page, the tab count and the heading
    // fallback all read this result.
    private fun pendingDeliveryCustomers(): List<PendingDeliveryCustomer> {
        return (
            if (serverPendingOrder) pendingDeliveryPlans
            else prioritizePendingDeliveryCustomers(pendingDeliveryPlans)
        )
            .filterNot { customer -> customer.taskKey in collectionPreview.getDeliveredKeys() }
            .filter { customer ->
                customer.matchesPendingDeliveryCustomerGroup(
                    groupKey = selectedPendingCustomerGroupKey
                )
            }
    }

    // Returns false when inline previews are off. On a successful add, the pending tab is rebuilt,
    // and selected if needed, without notifying, so the delivered customer disappears through
    // deliveredKeys. The time is the device's local hour and minute, such as 14:05.
    internal fun previewDelivery(
        customer: PendingDeliveryCustomer,
        draft: CustomerDeliveryCompletionDraft
    ): Boolean {
        if (!inlineCollectionPreview) return false
        return collectionPreview.add(
            taskKey = customer.taskKey,
            name = customer.customerName,
            draft = draft,
            time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
        ).also { if (it) showGroup(DeliveryListGroup.PENDING_DELIVERY, notifySelection = false) }
    }

    // Server cards come first, then local previews. The submitting flag is applied to a copy, so
    // the stored cards never change. The load-more row appears only when at least one card is
    // shown and the cursor is non-empty.
    private fun collectionPreviewCards(): List<View> {
        val cards = serverCollections + collectionPreview.getPending()
        if (cards.isEmpty()) return emptyList()
        val collectionViews = cards.map { card ->
            createCollectionCard(
                card.copy(busy = card.collectionKey in collectionKeysAwaitingSubmitResult)
            )
        }
        val loadMoreView = if (serverCollectionNextCursor.isEmpty()) emptyList() else
            listOf(TextView(context).apply {
                text = "加载更多待收款"
                gravity = Gravity.CENTER
                minHeight = dp(44)
                setTextColor(context.getColor(R.color.accent))
                setOnClickListener { onCollectionLoadMore?.invoke() }
            })
        return collectionViews + loadMoreView
    }

    // Wraps a card item in a frame. sourceRecord is passed only for completed backend records, so
    // details callbacks and sheets can show the full record; preview cards pass null.
    private fun createCollectionCard(
        card: DeliveryCollectionCard,
        sourceRecord: CompletedDeliveryRecord? = null
    ): View {
        return FrameLayout(context).apply {
            setPadding(0, 0, 0, 0)
            addView(
                DeliveryCollectionCardItem(context).apply {
                    // Access is read once at bind time to decide whether the card offers ledger
                    // recording.
                    val readonly = employeeAccessContext(context)
                    bind(
                        record = card,
                        details = {
                            val callback = onCompletedDetails
                            if (card.isCompleted && callback != null) {
                                callback(card, sourceRecord)
                            } else {
                                completedDetailSheet.showSheet(
                                    if (card.isCompleted) completedDeliveryDetailModel(
                                        card,
                                        sourceRecord
                                    ) else
                                        pendingDeliveryDetailModel(card)
                                )
                            }
                            Unit
                        },
                        complete = {
                            val callback = onCollectionOpen
                            if (
                                card.collectionKey.isNotBlank() &&
                                callback != null
                            ) {
                                callback.invoke(card)
                            } else {
                                // Access is read again when the sheet opens, so the ledger option
                                // follows the current access rather than the access at bind time.
                                val currentAccess = employeeAccessContext(context)
                                collectionMethodSheet.showSheet(
                                    card = card,
                                    canRecordLedger = canRecordDeliveryCollectionLedger(
                                        access = currentAccess,
                                        storeId = currentAccess?.storeId.orEmpty()
                                    ),
                                    onConfirmed = { choice ->
                                        if (card.collectionKey.isNotBlank()) {
                                            onCollectionSelected?.invoke(card, choice)
                                        } else if (
                                            collectionPreview.complete(card.taskKey, choice.method)
                                        ) {
                                            refreshCurrentGroup()
                                        }
                                    }
                                )
                            }
                        },
                        allowLedger = canRecordDeliveryCollectionLedger(
                            access = readonly,
                            storeId = readonly?.storeId.orEmpty()
                        ),
                        revise = { onCollectionRevision?.invoke(card) },
                        addDeposit = { onCollectionDeposit?.invoke(card, false) },
                        deductDeposit = { onCollectionDeposit?.invoke(card, true) },
                        initiallyExpanded = card.collectionKey in expandedCollectionKeys,
                        onExpansionChanged = { expanded ->
                            if (expanded) {
                                expandedCollectionKeys += card.collectionKey
                            } else {
                                expandedCollectionKeys -= card.collectionKey
                            }
                        },
                        displayPayment = if (card.collectionKey.isNotBlank() && onCollectionDisplay != null) {
                            { onCollectionDisplay?.invoke(card) }
                        } else {
                            null
                        },
                        completedPendingText = completedPendingText,
                        highlightCompletedUnpaid = highlightCompletedUnpaid,
                        customerProfile = if (!completedCustomerProfiles) {
                            null
                        } else {
                            {
                                context.openCardCustomerProfile(
                                    customerId = card.customerId,
                                    type = "DELIVERY",
                                    managementEntry = pendingCardsReadOnly
                                )
                            }
                        }
                    )
                },
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
            )
        }
    }

    internal fun submitCollections(
        page: DeliveryCollectionPagePayload,
        append: Boolean = false
    ) {
        // require throws IllegalArgumentException, before any state changes, when totalCount is
        // below the page size or any item is not PENDING with a positive amount. A non-numeric
        // amount makes BigDecimal throw NumberFormatException.
        require(
            page.totalCount >= page.collections.size &&
                page.collections.all { it.status == "PENDING" && BigDecimal(it.amount).signum() > 0 }
        )
        val incoming = page.collections.map(DeliveryCollectionPayload::toCollectionCard)
        // On append, distinctBy keeps the first occurrence, so an existing card wins over an
        // incoming duplicate: [A, B] plus [B', C] gives [A, B, C] with the old B.
        serverCollections = if (append) {
            (serverCollections + incoming).distinctBy(DeliveryCollectionCard::collectionKey)
        } else {
            incoming
        }
        // Expanded keys for collections that are gone are dropped, so the set never grows beyond
        // the current cards.
        expandedCollectionKeys.retainAll(
            serverCollections.mapTo(mutableSetOf(), DeliveryCollectionCard::collectionKey)
        )
        serverCollectionTotal = page.totalCount
        // The cursor is always replaced, so an empty cursor on the last page hides the load-more
        // row.
        serverCollectionNextCursor = page.nextCursor
        refreshCurrentGroup()
    }

    // Adding or removing the key rebuilds the page, so the card's submitting state shows at once.
    internal fun setCollectionSubmitting(key: String, submitting: Boolean) {
        if (submitting) collectionKeysAwaitingSubmitResult += key
        else collectionKeysAwaitingSubmitResult -= key
        refreshCurrentGroup()
    }

    internal fun getCollectionNextCursor(): String = serverCollectionNextCursor

    // Both sheets are dismissed before detaching, so they never stay open after the section has
    // left the window.
    override fun onDetachedFromWindow() {
        collectionMethodSheet.dismiss()
        completedDetailSheet.dismiss()
        super.onDetachedFromWindow()
    }

    // Centres the group's empty message in a frame of the minimum list height. It is not a
    // LinearLayout, so the card-position getters return null for it.
    private fun createEmptyStateContainer(group: DeliveryListGroup): FrameLayout {
        return FrameLayout(context).apply {
            contentDescription = context.getString(group.labelRes)
            minimumHeight = dp(MINIMUM_LIST_HEIGHT_DP)
            addView(
                createEmptyStateView(group),
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )
        }
    }

    private fun createEmptyStateView(group: DeliveryListGroup): TextView {
        return TextView(context).apply {
            gravity = Gravity.CENTER
            text = context.getString(group.emptyMessageRes)
            textSize = 15f
            setTextColor(context.getColor(R.color.secondary_text))
        }
    }

    // Values ending in DP are density-independent pixels and are always converted through dp()
    // before use.
    private companion object {
        const val COMPLETED_PREVIEW_CARD_COUNT = 3
        const val GROUP_TABS_HEIGHT_DP = 46
        const val GROUP_TABS_HORIZONTAL_MARGIN_DP = 8
        const val GROUP_TABS_CORNER_RADIUS_DP = 22
        const val GROUP_TAB_CORNER_RADIUS_DP = 19
        const val GROUP_TABS_INNER_PADDING_DP = 3
        const val STICKY_DIVIDER_HEIGHT_DP = 1
        const val STICKY_INDICATOR_HEIGHT_DP = 2
        const val STICKY_INDICATOR_WIDTH_DP = 70
        const val GROUP_INDICATOR_ANIMATION_DURATION_MS = 240L
        const val LIST_CONTENT_TOP_GAP_DP = 6
        const val CUSTOMER_CARD_GAP_DP = 8
        const val LIST_VIEWPORT_RESERVE_DP = 0
        const val MINIMUM_LIST_HEIGHT_DP = 520
        const val SCROLL_END_PADDING_DP = 154

        val COORDINATED_PAYMENT_ACTIONS = setOf(
            PendingPaymentCustomerAction.CHANGE_PAYMENT_METHOD,
            PendingPaymentCustomerAction.RETURN_REFUND,
            PendingPaymentCustomerAction.ADD_BREAKAGE,
            PendingPaymentCustomerAction.ADD_DEPOSIT,
            PendingPaymentCustomerAction.DEDUCT_DEPOSIT,
            PendingPaymentCustomerAction.RECORD_LEDGER,
            PendingPaymentCustomerAction.VIEW_ACCOUNT,
            PendingPaymentCustomerAction.VIEW_PAYMENT,
            PendingPaymentCustomerAction.CONFIRM_PAYMENT
        )
    }
}
