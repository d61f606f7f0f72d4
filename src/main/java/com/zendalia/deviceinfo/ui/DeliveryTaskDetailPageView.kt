/*
 * Builds a task detail screen: a pull-to-refresh scroll view holds a statistics panel above a
 * grouped delivery list, with a floating return-to-top button laid over it. The constructor's
 * header data fills the review header, the statistics and the preparation row. Later pages come
 * through applyTaskPage, which redraws only the parts that differ from what was last applied. A
 * pull gesture or requestRefresh hands a completion callback to onRefreshRequested, and the host
 * invokes it when its reload is done. Each scroll change repositions the sticky group header and
 * toggles the return-to-top button, and hiding or detaching the view calls onPauseReads.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.DeliveryHomePageData
import com.zendalia.deviceinfo.data.DeliveryPreparationHistoryData
import com.zendalia.deviceinfo.data.TaskDetailHeaderData
import com.zendalia.deviceinfo.data.TaskDetailPageData
import com.zendalia.deviceinfo.data.network.DeliveryCompletedCard
import com.zendalia.deviceinfo.data.network.DeliveryPaymentCard
import com.zendalia.deviceinfo.data.network.DeliveryPendingCard
import com.zendalia.deviceinfo.data.network.DeliveryReplenishmentCard
import com.zendalia.deviceinfo.data.network.PurchaseBalanceCard
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * onRefreshRequested receives a callback the host must invoke with a rebind flag, or the refresh
 * spinner never finishes; history only decides whether the list writes off completed principal.
 */
internal class DeliveryTaskDetailPageView(
    context: Context,
    initial: TaskDetailHeaderData,
    private val onRefreshRequested: ((Boolean) -> Unit) -> Unit,
    private val onRefreshCompleted: () -> Unit,
    history: Boolean = false,
    onCompletedDetails: ((DeliveryCollectionCard, CompletedDeliveryRecord) -> Unit)? = null,
) : FrameLayout(context) {
    /**
     * Fixed for the view's lifetime; applyTaskPage rejects any page carrying a different key.
     */
    private val taskKey = initial.task.taskKey
    /**
     * Last header bound, kept so each new header redraws only the fields that changed.
     */
    private var appliedHeader = initial
    /**
     * Null means nothing has been applied or the cards were cleared, so the next payload is always
     * submitted to the list.
     */
    private var appliedCards: DeliveryHomePageData? = null

    private val statisticsPanel = PageStatisticsPanel(context).apply {
        setDetailStyle()
        showStatistics(
            createDeliveryStatisticItems(
                context,
                DeliveryTaskStatistics(
                    initial.statistics.goods,
                    initial.statistics.empty,
                    initial.statistics.cash,
                    initial.statistics.completed,
                ),
            ),
        )
    }

    /**
     * The list opens on the COMPLETED group, and selecting another group is routed through
     * handleGroupSelection.
     */
    private val listSection = DeliveryListSection(
        context = context,
        initialGroup = DeliveryListGroup.COMPLETED,
        onGroupSelected = ::handleGroupSelection,
        pendingCardsReadOnly = true,
        pendingPaymentCardsReadOnly = true,
        showCompletedLedgerDifferences = !history,
        completedPendingText = "未收款",
    ).also { section ->
        // Completed cards always come from server records here, so a card without one has no
        // detail to open.
        section.onCompletedDetails = onCompletedDetails?.let { open ->
            { card, record -> record?.let { open(card, it) } }
        }
    }

    private val pageContent = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        clipChildren = false
        addView(statisticsPanel, matchWidthWrapHeightParams())
        addView(listSection, matchWidthWrapHeightParams())
    }

    private val scrollView = PagePullRefreshScrollView(context).apply {
        tag = "task.detail.scroll"
        isFillViewport = true
        overScrollMode = ScrollView.OVER_SCROLL_NEVER
        clipChildren = false
        addView(pageContent, FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
        ))
    }

    private val scrollTopButton = createScrollTopButton()
    private val reviewHeader = TaskReviewHeaderBinding(pageContent, statisticsPanel)
    private var lastRefreshTime = formatCurrentTime()
    /**
     * Mirrors the last stickyMode computed by updateScrollEffects and gates both the return-to-top
     * button and group-change scrolling.
     */
    private var isGroupHeaderSticky = false
    /**
     * Set only by requestRefresh, so refreshes started by a pull gesture never call
     * onRefreshCompleted.
     */
    private var refreshFeedbackPending = false

    internal var onTabReadRequested: () -> Unit = {}
    internal var onPauseReads: () -> Unit = {}
    /**
     * Enum name of the current group, for example "COMPLETED" at first; applyTaskPage requires
     * page.tab to equal it.
     */
    internal val selectedTab: String get() = listSection.currentGroup.name

    init {
        reviewHeader.bind(initial)
        // The initial header must carry preparation data, otherwise construction throws
        // IllegalArgumentException.
        showPreparationHistory(requireNotNull(initial.preparation))
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        // Starts the indicator collapsed and idle, showing the construction time.
        listSection.updateRefreshIndicator(0, PullRefreshState.IDLE, lastRefreshTime)
        scrollView.setPullRefreshCallbacks(
            onPullChanged = { height, state ->
                listSection.updateRefreshIndicator(height, state, lastRefreshTime)
            },
            onRefresh = ::performRefresh,
        )
        scrollView.setOnScrollChangeListener { _, _, _, _, _ -> updateScrollEffects() }
        // The scroll view is added before the button, so the button is drawn above the page
        // content.
        addView(scrollView, FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
        ))
        addView(scrollTopButton, FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            dp(SCROLL_TOP_BUTTON_HEIGHT_DP),
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            bottomMargin = dp(SCROLL_TOP_BUTTON_BOTTOM_MARGIN_DP)
        })
    }

    fun showPreparationHistory(data: DeliveryPreparationHistoryData) {
        statisticsPanel.setSupplementaryRow(
            deliveryPreparationStatisticsContent(context, data),
        )
    }

    /**
     * Throws IllegalArgumentException when the page belongs to another tab or task; a null header
     * leaves the current header, statistics and preparation row untouched.
     */
    internal fun applyTaskPage(page: TaskDetailPageData) {
        require(page.tab == selectedTab && page.taskKey == taskKey)
        page.header?.let { header ->
            if (header != appliedHeader) reviewHeader.bind(header)
            if (header.statistics != appliedHeader.statistics) {
                statisticsPanel.showStatistics(
                    createDeliveryStatisticItems(
                        context,
                        DeliveryTaskStatistics(
                            header.statistics.goods,
                            header.statistics.empty,
                            header.statistics.cash,
                            header.statistics.completed,
                        ),
                    ),
                )
            }
            if (header.preparation != appliedHeader.preparation) {
                showPreparationHistory(requireNotNull(header.preparation))
            }
            appliedHeader = header
        }
        // Every accepted page must include a delivery payload.
        val deliveryPayload = requireNotNull(page.delivery)
        // Only the paging cursor changed: the cards already shown stay as they are.
        if (appliedCards?.copy(nextCursor = deliveryPayload.nextCursor) != deliveryPayload) {
            listSection.submitWorklist(
                pending = deliveryPayload.pending.map(DeliveryPendingCard::toHomePendingCustomer),
                pendingPayment = deliveryPayload.payments.map(DeliveryPaymentCard::toHomePaymentCustomer),
                completed = deliveryPayload.completed.map(DeliveryCompletedCard::toHomeCompletedRecord),
                replenishmentAdjustments = deliveryPayload.replenishments.map(DeliveryReplenishmentCard::toHomeReplenishmentRecord),
                temporaryBalances = deliveryPayload.balances.map(PurchaseBalanceCard::toCompletedBalance),
            )
        }
        // Stored even when nothing was resubmitted, so the next comparison is made against the
        // newest cursor.
        appliedCards = deliveryPayload
        // Posted so sticky header positions are measured after the new cards are laid out.
        post { updateScrollEffects() }
    }

    /**
     * Clearing appliedCards ensures the next applyTaskPage submits its cards even if they match
     * the ones shown before.
     */
    internal fun clearTabCards() {
        appliedCards = null
        listSection.submitWorklist(
            pending = emptyList(),
            pendingPayment = emptyList(),
            completed = emptyList(),
            replenishmentAdjustments = emptyList(),
            temporaryBalances = emptyList(),
        )
    }

    internal fun attachPageFooter(footer: View) {
        listSection.pageFooter = footer
    }

    internal fun redrawPageFooter() {
        listSection.refreshCurrentGroup()
    }

    override fun onDetachedFromWindow() {
        onPauseReads()
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility != VISIBLE) onPauseReads()
    }

    /**
     * Ignored while a refresh is running. If beginRefresh returns false, the flag is cleared so a
     * later pull refresh cannot fire onRefreshCompleted.
     */
    fun requestRefresh() {
        if (scrollView.currentRefreshState == PullRefreshState.REFRESHING) return
        scrollToPageTop()
        refreshFeedbackPending = true
        if (!scrollView.beginRefresh()) refreshFeedbackPending = false
    }

    /**
     * After the host invokes the callback, the spinner stays for 650 ms before closing.
     * onRefreshCompleted runs only when requestRefresh started the refresh and the host passed
     * rebind = true.
     */
    private fun performRefresh() {
        onRefreshRequested { rebind ->
            postDelayed({
                // The timestamp is renewed before the indicator redraw so that the finished
                // refresh shows the new time.
                lastRefreshTime = formatCurrentTime()
                listSection.updateRefreshIndicator(
                    scrollView.currentPullHeight,
                    PullRefreshState.REFRESHING,
                    lastRefreshTime,
                )
                scrollView.finishRefresh()
                if (refreshFeedbackPending) {
                    refreshFeedbackPending = false
                    if (rebind) onRefreshCompleted()
                }
            }, 650L)
        }
    }

    private fun handleGroupSelection(group: DeliveryListGroup) {
        onTabReadRequested()
        // 分组标签默认仍随页面正常滚动；只有页面已吸顶时才同步真正滚动本页。
        if (!isGroupHeaderSticky) return
        val cardCount = listSection.getCardCount(group)
        listSection.post {
            // Checked again because a scroll between the post and its run can unpin the header.
            if (!isGroupHeaderSticky) return@post
            // Three or more cards scroll to the first card; with 0 to 2 cards, for example 2, the
            // page returns to the top.
            if (cardCount > TWO_CARD_THRESHOLD) {
                scrollToFirstCardStart()
            } else {
                scrollToPageTop()
            }
        }
    }

    private fun scrollToFirstCardStart() {
        val firstCardTop = listSection.getCurrentFirstCardTop() ?: return
        // Puts the first card just below the pinned header; with listSection.top 600, firstCardTop
        // 120 and header height 48, it scrolls to 672, clamped at 0.
        val cardStartY = listSection.top + firstCardTop - listSection.stickyHeaderView.height
        scrollView.scrollTo(0, cardStartY.coerceAtLeast(0))
        updateScrollEffects()
    }

    private fun scrollToPageTop() {
        scrollView.scrollTo(0, 0)
        updateScrollEffects()
    }

    /**
     * Pins the group header by translating it. With list top 600, header top 0 and scrollY 750,
     * translation is 150, capped at list height minus header bottom, for example 1000 − 56 = 944.
     */
    private fun updateScrollEffects() {
        val header = listSection.stickyHeaderView
        val headerNaturalY = listSection.top + header.top
        val maxTranslation = (listSection.height - header.bottom).coerceAtLeast(0)
        val translation = (scrollView.scrollY - headerNaturalY).coerceIn(0, maxTranslation)
        // At scrollY exactly equal to headerNaturalY the mode is sticky but translation is 0, so
        // no elevation is added.
        val stickyMode = scrollView.scrollY >= headerNaturalY
        listSection.setStickyHeaderMode(stickyMode)
        // Button visibility changes only when the mode flips, not on every scroll event.
        if (isGroupHeaderSticky != stickyMode) {
            isGroupHeaderSticky = stickyMode
            scrollTopButton.visibility = if (stickyMode) VISIBLE else GONE
        }
        header.translationY = translation.toFloat()
        header.elevation = if (translation > 0) {
            dp(STICKY_HEADER_ELEVATION_DP).toFloat()
        } else {
            0f
        }
    }

    /**
     * Hidden until the group header becomes sticky; tapping it scrolls to the page top.
     */
    private fun createScrollTopButton(): TextView = TextView(context).apply {
        gravity = Gravity.CENTER
        setText(R.string.action_return_to_top)
        textSize = 13f
        setTextColor(context.getColor(R.color.delivery_control_navy))
        setTypeface(typeface, Typeface.BOLD)
        setPadding(
            dp(16),
            0,
            dp(18),
            0,
        )
        setCompoundDrawablesRelativeWithIntrinsicBounds(
            R.drawable.ic_delivery_move_up,
            0,
            0,
            0,
        )
        compoundDrawableTintList = ColorStateList.valueOf(context.getColor(R.color.accent))
        compoundDrawablePadding = dp(6)
        background = BusinessVisualStyle.createClickableSurface(
            context,
            R.color.card_background,
            SCROLL_TOP_BUTTON_CORNER_RADIUS_DP,
            R.color.accent,
        )
        elevation = dp(SCROLL_TOP_BUTTON_ELEVATION_DP).toFloat()
        contentDescription = context.getString(R.string.action_return_to_top)
        visibility = GONE
        setOnClickListener { scrollToPageTop() }
    }

    /**
     * Builds a new formatter on each call and uses the device's default locale, giving hours,
     * minutes and seconds.
     */
    private fun formatCurrentTime(): String =
        SimpleDateFormat(REFRESH_TIME_PATTERN, Locale.getDefault()).format(Date())

    private companion object {
        const val REFRESH_FEEDBACK_DURATION_MS = 650L
        const val STICKY_HEADER_ELEVATION_DP = 8
        const val SCROLL_TOP_BUTTON_ELEVATION_DP = 8
        const val SCROLL_TOP_BUTTON_HEIGHT_DP = 42
        const val SCROLL_TOP_BUTTON_BOTTOM_MARGIN_DP = 18
        const val SCROLL_TOP_BUTTON_CORNER_RADIUS_DP = 21
        // Card counts above this value make a group change scroll to the first card instead of the
        // page top.
        const val TWO_CARD_THRESHOLD = 2
        const val REFRESH_TIME_PATTERN = "HH:mm:ss"
    }
}
