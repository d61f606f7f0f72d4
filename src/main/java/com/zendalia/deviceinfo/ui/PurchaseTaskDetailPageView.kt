/*
 * Shows the detail screen of one store purchase task: a pull-to-refresh scroll view holds a
 * statistics panel with an initial preparation row, then a grouped purchase list with a sticky
 * group header, and a floating return-to-top button sits on top. The host pushes pages in through
 * applyTaskPage. Each part is redrawn only when its slice differs from what was last applied,
 * which appliedHeader and appliedCards track. A pull or requestRefresh runs performRefresh, which
 * hands a callback to the host and ends the spinner after a fixed delay once the host answers.
 * Scroll changes drive updateScrollEffects, and group switches rely on the sticky state it
 * records.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.openCardCustomerProfile
import com.zendalia.deviceinfo.data.PurchaseHomePageData
import com.zendalia.deviceinfo.data.StorePurchaseReceipt
import com.zendalia.deviceinfo.data.StoreTaskData
import com.zendalia.deviceinfo.data.TaskDetailHeaderData
import com.zendalia.deviceinfo.data.TaskDetailPageData
import com.zendalia.deviceinfo.data.network.PurchaseReceiptCard

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * In history mode the list opens on the completed group and store customers cannot be opened;
 * otherwise it opens on pending purchases.
 */
internal class PurchaseTaskDetailPageView(
    context: Context,
    initial: TaskDetailHeaderData,
    onCompletedReceiptDetail: (StorePurchaseReceipt) -> Unit,
    private val onRefreshRequested: ((Boolean) -> Unit) -> Unit,
    private val onRefreshCompleted: () -> Unit,
    pageFooter: View? = null,
    onReceiptSummaryDetail: (PurchaseReceiptCard) -> Unit = {},
    history: Boolean = false,
    initialGroup: PurchaseListGroup = if (history) {
        PurchaseListGroup.COMPLETED
    } else {
        PurchaseListGroup.PENDING_PURCHASE
    }
) : FrameLayout(context) {
    // taskKey is fixed for the life of the view. appliedHeader starts as the initial header, so
    // the first page rebinds only the parts that differ from it. A null appliedCards makes the
    // next page render unconditionally.
    private val taskKey = initial.task.taskKey; private var appliedHeader = initial; private var appliedCards: PurchaseHomePageData? = null
    private val initialPreparationRow = PurchaseInitialPreparationRow(context)
    private val statisticsPanel = PageStatisticsPanel(context).apply {
        setDetailStyle()
        showStatistics(createPurchaseStatisticItems(
            context,
            PurchaseTaskStatistics(
                initial.statistics.goods,
                initial.statistics.empty,
                initial.statistics.cash,
                initial.statistics.completed
            )
        ))
        setSupplementaryRow(initialPreparationRow, 42)
    }
    private val temporaryBalanceSection = PurchaseTaskTemporaryBalanceSection(context)
    private val listSection = PurchaseListSection(
        context = context,
        initialGroup = initialGroup,
        onGroupSelected = ::handleGroupSelection,
        onCompletedReceiptDetail = onCompletedReceiptDetail,
        visibleGroups = listOf(
            PurchaseListGroup.PENDING_PURCHASE,
            PurchaseListGroup.PENDING_RECEIPT,
            PurchaseListGroup.COMPLETED
        ),
        pendingCardsReadOnly = true,
        completedLeadingView = temporaryBalanceSection,
        homePageFooter = pageFooter,
        onReceiptSummaryDetail = onReceiptSummaryDetail,
        onCompletedCustomerProfile = if (history) null else ({ customerId ->
            context.openCardCustomerProfile(
                customerId,
                "PURCHASE",
                true
            )
        })
    )
    // clipChildren is off so the sticky header, which is moved by translationY, and its elevation
    // can draw beyond the child bounds.
    private val pageContent = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        clipChildren = false
        addView(statisticsPanel, matchWidthWrapHeightParams())
        addView(listSection, matchWidthWrapHeightParams())
    }
    private val scrollView = PagePullRefreshScrollView(context).apply {
        tag = "task.detail.scroll"
        isFillViewport = true; overScrollMode = OVER_SCROLL_NEVER; clipChildren = false
        addView(pageContent, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }
    private val scrollTopButton = createScrollTopButton()
    private val reviewHeader = TaskReviewHeaderBinding(pageContent, statisticsPanel)
    private var isGroupHeaderSticky = false
    private var refreshFeedbackPending = false
    // Holds the time shown in the refresh indicator; until the first refresh completes it is the
    // construction time.
    private var lastRefreshTime = formatCurrentTime()

    // onTabReadRequested fires on every group selection. onPauseReads fires on detach and whenever
    // the window stops being visible.
    internal var onTabReadRequested: () -> Unit = {}
    internal var onPauseReads: () -> Unit = {}
    internal val balanceSection get() = temporaryBalanceSection
    // Is the enum name of the current group; applyTaskPage compares incoming page tabs against it.
    internal val selectedTab get() = listSection.currentGroup.name

    init {
        reviewHeader.bind(initial)
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        showInitialPreparation(initial.task)
        listSection.updateRefreshIndicator(0, PullRefreshState.IDLE, lastRefreshTime)
        scrollView.setPullRefreshCallbacks(
            onPullChanged = { height, state -> listSection.updateRefreshIndicator(height, state, lastRefreshTime) },
            onRefresh = ::performRefresh
        )
        // Every scroll change recomputes the sticky header position and the visibility of the top
        // button.
        scrollView.setOnScrollChangeListener { _, _, _, _, _ -> updateScrollEffects() }
        addView(scrollView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(scrollTopButton, LayoutParams(LayoutParams.WRAP_CONTENT, dp(SCROLL_TOP_BUTTON_HEIGHT_DP)).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(SCROLL_TOP_BUTTON_BOTTOM_MARGIN_DP)
        })
    }

    internal fun applyTaskPage(page: TaskDetailPageData) {
        // Throws IllegalArgumentException for a page from another tab or task, so callers must
        // drop stale responses before calling.
        require(page.tab == selectedTab && page.taskKey == taskKey)
        page.header?.let { header ->
            if (header != appliedHeader) {
                reviewHeader.bind(header)
            }
            // The preparation row is rebound only when the initial empty boxes or the initial cash
            // amount actually change.
            if (header.task.initialEmptyBoxes != appliedHeader.task.initialEmptyBoxes ||
                header.task.initialCashAmount != appliedHeader.task.initialCashAmount
            ) {
                showInitialPreparation(header.task)
            }
            if (header.statistics != appliedHeader.statistics) {
                statisticsPanel.showStatistics(
                    createPurchaseStatisticItems(
                        context,
                        PurchaseTaskStatistics(
                            header.statistics.goods,
                            header.statistics.empty,
                            header.statistics.cash,
                            header.statistics.completed
                        )
                    )
                )
            }
            if (header.temporaryBalances != appliedHeader.temporaryBalances) {
                // If the new balances are null, the section keeps whatever summary it last showed.
                header.temporaryBalances?.let { balances ->
                    temporaryBalanceSection.bindSummary(
                        PurchaseTaskTemporaryBalanceTotals(
                            BigDecimal(balances.income),
                            BigDecimal(balances.expense)
                        )
                    )
                }
            }
            // A page without a header leaves appliedHeader untouched, so later comparisons still
            // use the last header received.
            appliedHeader = header
        }
        // Every page passed here must carry purchase data, or this throws.
        val purchase = requireNotNull(page.purchase)
        // Re-render only when more than the paging cursor has changed.
        if (appliedCards?.copy(nextCursor = purchase.nextCursor) != purchase) {
            // With no previous cards the safe call yields null, so the first page always renders.
            // A page that differs only in nextCursor skips rendering, but it is still stored below
            // so the newest cursor is kept.
            listSection.applyHomePage(purchase)
        }
        appliedCards = purchase
        // Posted so the sticky measurements run after the list has laid out its new cards.
        post(::updateScrollEffects)
    }

    // Forgets the applied cards and shows an empty page for the selected tab, so the next page for
    // this tab always renders, even if it matches the old one.
    internal fun clearTabCards() {
        appliedCards = null
        listSection.applyHomePage(PurchaseHomePageData(
            "",
            selectedTab,
            null,
            ""
        ))
    }

    internal fun redrawPageFooter() {
        listSection.refreshCurrentGroup()
    }

    override fun onDetachedFromWindow() { onPauseReads(); super.onDetachedFromWindow() }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility != VISIBLE) {
            onPauseReads()
        }
    }

    // Does nothing while a refresh is running. The feedback flag marks refreshes started here, so
    // onRefreshCompleted fires only for them and never for a manual pull. If beginRefresh refuses,
    // the flag is cleared at once.
    fun requestRefresh() {
        if (scrollView.currentRefreshState == PullRefreshState.REFRESHING) {
            return
        }
        scrollToPageTop()
        refreshFeedbackPending = true
        if (!scrollView.beginRefresh()) {
            refreshFeedbackPending = false
        }
    }

    private fun performRefresh() {
        // The host calls back with whether data was refreshed. The spinner stays up a further 650
        // ms. The timestamp and indicator are updated before finishRefresh, so the indicator shows
        // the new time as it collapses.
        onRefreshRequested { refreshed ->
            postDelayed(
                {
                    lastRefreshTime = formatCurrentTime()
                    listSection.updateRefreshIndicator(
                        scrollView.currentPullHeight,
                        PullRefreshState.REFRESHING,
                        lastRefreshTime
                    )
                    scrollView.finishRefresh()
                    if (refreshFeedbackPending) {
                        refreshFeedbackPending = false
                        if (refreshed) {
                            onRefreshCompleted()
                        }
                    }
                },
                REFRESH_FEEDBACK_DURATION_MS
            )
        }
    }

    private fun showInitialPreparation(task: StoreTaskData) {
        initialPreparationRow.bind(task.initialEmptyBoxes, task.initialCashAmount)
    }

    // The read request always fires. Scrolling follows only while the group header is pinned, and
    // the state is checked again after the post because layout may have unpinned it.
    private fun handleGroupSelection(group: PurchaseListGroup) {
        onTabReadRequested()
        if (!isGroupHeaderSticky) {
            return
        }
        val targetCardCount = listSection.getCardCount(group)
        listSection.post {
            if (!isGroupHeaderSticky) return@post
            // The card count is taken before the post. For example, 3 cards exceeds the threshold
            // of 2 and scrolls to the first card, while 2 scrolls to the page top, which unpins
            // the header.
            if (targetCardCount > TWO_CARD_THRESHOLD) scrollToFirstCardStart() else scrollToPageTop()
        }
    }

    private fun scrollToFirstCardStart() {
        listSection.getCurrentFirstCardTop()?.let { firstCardTop ->
            val targetY = listSection.top + firstCardTop - listSection.stickyHeaderView.height
            scrollView.scrollTo(0, targetY.coerceAtLeast(0)); updateScrollEffects()
        }
    }

    private fun scrollToPageTop() { scrollView.scrollTo(0, 0); updateScrollEffects() }

    // Example: list top 400, header top 0, list height 1000 and header bottom 48 give headerTop
    // 400 and stickyRange 952. At scrollY 500 the translation is 100 and the header is sticky. At
    // scrollY 300 the translation is 0 and the header is not sticky. The cap stops the header at
    // the bottom of the list.
    private fun updateScrollEffects() {
        val header = listSection.stickyHeaderView
        val headerTop = listSection.top + header.top
        val stickyRange = (listSection.height - header.bottom).coerceAtLeast(0)
        val translation = (scrollView.scrollY - headerTop).coerceIn(0, stickyRange)
        val stickyActive = scrollView.scrollY >= headerTop
        listSection.setStickyHeaderMode(stickyActive)
        // The button's visibility changes only when the sticky state flips, so ordinary scrolling
        // causes no redundant updates.
        if (isGroupHeaderSticky != stickyActive) {
            isGroupHeaderSticky = stickyActive; scrollTopButton.isVisible = stickyActive
        }
        header.translationY = translation.toFloat()
        // At exactly scrollY equal to headerTop the header counts as sticky, but its translation
        // is 0, so no elevation is shown yet.
        header.elevation = if (translation > 0) dp(STICKY_HEADER_ELEVATION_DP).toFloat() else 0f
    }

    // Starts hidden; updateScrollEffects shows it only while the group header is pinned.
    private fun createScrollTopButton() = TextView(context).apply {
        gravity = Gravity.CENTER; text = context.getString(R.string.action_return_to_top)
        setTextSize(13f)
        setTextColor(context.getColor(R.color.delivery_control_navy))
        setTypeface(typeface, Typeface.BOLD)
        setPadding(dp(16), 0, dp(18), 0)
        setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_delivery_move_up, 0, 0, 0)
        compoundDrawableTintList = ColorStateList.valueOf(context.getColor(R.color.accent))
        compoundDrawablePadding = dp(6)
        background = BusinessVisualStyle.createClickableSurface(
            context,
            R.color.card_background,
            SCROLL_TOP_BUTTON_CORNER_RADIUS_DP,
            R.color.accent
        )
        elevation = dp(SCROLL_TOP_BUTTON_ELEVATION_DP).toFloat()
        contentDescription = context.getString(R.string.action_return_to_top)
        isVisible = false
        setOnClickListener { scrollToPageTop() }
    }

    // Formats with the default locale and the device time zone; a new formatter is built on each
    // call.
    private fun formatCurrentTime() =
        SimpleDateFormat(REFRESH_TIME_PATTERN, Locale.getDefault()).format(Date())

    private companion object {
        private const val SCROLL_TOP_BUTTON_HEIGHT_DP = 42
        private const val SCROLL_TOP_BUTTON_CORNER_RADIUS_DP = 21
        private const val SCROLL_TOP_BUTTON_BOTTOM_MARGIN_DP = 18
        private const val SCROLL_TOP_BUTTON_ELEVATION_DP = 8
        private const val STICKY_HEADER_ELEVATION_DP = 8
        // Compared with strict greater-than, so a group needs at least three cards to scroll to
        // its first card.
        private const val TWO_CARD_THRESHOLD = 2
        private const val REFRESH_FEEDBACK_DURATION_MS = 650L
        private const val REFRESH_TIME_PATTERN = "HH:mm:ss"
    }
}
