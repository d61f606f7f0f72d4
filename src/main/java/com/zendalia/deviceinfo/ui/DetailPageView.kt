/*
 * Hosts a full-screen detail page as an overlay, with a 58dp title bar above a content area,
 * floating bottom buttons and a dropdown overflow menu. showPage fills every part and makes the
 * page visible, while dismissPage hides it and clears content, buttons, menu and refresh state.
 * refreshOnline saves the scroll positions of every scroll view in the content before calling the
 * refresh callback. The next showPage reapplies those positions to the new content in the same
 * traversal order. The overflow menu lives in its own full-size layer that is rebuilt on each open
 * and closes on any tap outside the card.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.zendalia.deviceinfo.R

/**
 * 展示详情页面，含标题栏、内容区和底部悬浮按钮。
 */
class DetailPageView(context: Context) : FrameLayout(context) {
    private val titleBar = PageTitleBar(context)
    private val contentHost = createContentHost()
    private val bottomActionContainer = createBottomActionContainer()
    private val overflowActionContainer = createOverflowActionContainer()
    private var backNavigation: (() -> Unit)? = null
    private var onlineRefresh: (() -> Unit)? = null
    /**
     * When true, refreshOnline saves no scroll positions, so the next showPage restores none.
     */
    private var onlineRefreshKeepsContent = false
    /**
     * Scroll offsets saved by refreshOnline in scrollViews order, held until the next showPage
     * consumes them.
     */
    private var onlineScroll: List<Pair<Int, Int>>? = null

    init {
        // Hidden until showPage. Being clickable stops touches from reaching views underneath the
        // page.
        visibility = GONE
        isClickable = true
        setBackgroundColor(context.getColor(R.color.screen_background))
        // Child order sets stacking: the page column is at the bottom, the floating buttons sit
        // over its lower edge, and the overflow layer is on top.
        addView(createPageColumn(), LayoutParams(MATCH_PARENT, MATCH_PARENT))
        addView(bottomActionContainer, LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        addView(overflowActionContainer, LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    fun navigateBack() {
        backNavigation?.invoke()
    }

    /**
     * 使用具体内容显示详情页面，并在显示后恢复宿主导航栏样式。
     */
    fun showPage(
        title: String,
        content: View,
        titleActions: List<PageTitleAction> = emptyList(),
        bottomActions: List<DetailPageBottomAction> = emptyList(),
        onOnlineRefresh: (() -> Unit)? = null,
        onlineRefreshKeepsContent: Boolean = false,
        onBack: () -> Unit,
    ) {
        // Both checks run before any state changes, so a rejected call leaves the current page
        // untouched.
        require(title.isNotBlank()) { "详情页面标题不能为空" }
        require(bottomActions.size <= MAX_BOTTOM_ACTION_COUNT) {
            "详情页面底部最多支持 $MAX_BOTTOM_ACTION_COUNT 个悬浮按钮"
        }
        hideOverflowActions()
        backNavigation = onBack
        this.onlineRefreshKeepsContent = onlineRefreshKeepsContent
        // An explicit refresh callback wins. Otherwise the first title action whose icon is the
        // refresh drawable is reused, and if there is none, refreshOnline does nothing.
        onlineRefresh = onOnlineRefresh ?: titleActions.firstOrNull {
            it.iconRes == R.drawable.ic_action_refresh
        }?.onClick
        titleBar.showDetailTitle(title = title, actions = titleActions, onBack = onBack)
        contentHost.removeAllViews()
        contentHost.addView(content, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Positions are applied in a post so the new content is laid out first. zip pairs them by
        // traversal order and stops at the shorter list, so extra or missing scroll views are
        // skipped.
        onlineScroll?.let { scrollPositions ->
            content.post {
                scrollViews(content).zip(scrollPositions).forEach { (scrollView, position) ->
                    scrollView.scrollTo(position.first, position.second)
                }
            }
            // Cleared right after scheduling so a later showPage never reapplies stale offsets.
            onlineScroll = null
        }
        showBottomActions(bottomActions)
        visibility = VISIBLE
        bringToFront()
        // Posted so the style is applied after this frame's visibility change has been processed.
        post { restoreHostNavigationBarStyle() }
    }

    fun updateTitleActions(actions: List<PageTitleAction>) = titleBar.showActions(actions)

    fun updateTitleStatus(value: String) = titleBar.showStatus(value)

    fun updateTitle(title: String) = titleBar.updateTitle(title)

    /** 把任务刷新状态同步到标题栏。 */
    internal fun showTaskRefreshState(loading: Boolean, failed: Boolean) =
        titleBar.showTaskRefreshState(loading, failed)

    fun dismissPage() {
        // Repeated calls are no-ops, and the navigation bar style is restored only once per shown
        // page.
        if (visibility != VISIBLE) return
        restoreHostNavigationBarStyle()
        visibility = GONE
        onlineRefresh = null
        titleBar.clearTaskRefreshState()
        onlineScroll = null
        contentHost.removeAllViews()
        bottomActionContainer.removeAllViews()
        hideOverflowActions()
    }

    val isPageVisible: Boolean
        get() = visibility == VISIBLE

    fun refreshOnline() {
        // Skipped while a text field has focus, so a refresh cannot replace content the user is
        // typing into.
        if (!isPageVisible || findFocus() is EditText) return
        val refresh = onlineRefresh ?: return
        // Offsets are captured before invoking the callback because the callback may call showPage
        // synchronously, which reads onlineScroll.
        onlineScroll = if (onlineRefreshKeepsContent) null else scrollViews(contentHost).map {
            it.scrollX to it.scrollY
        }
        refresh.invoke()
    }

    /**
     * Depth-first pre-order walk that includes the root itself and nested scroll views, so a
     * parent always precedes its children in the list.
     */
    private fun scrollViews(view: View): List<View> = buildList {
        if (view is ScrollView || view is HorizontalScrollView) add(view)
        if (view is ViewGroup) {
            repeat(view.childCount) { index -> addAll(scrollViews(view.getChildAt(index))) }
        }
    }

    /** 切换显示标题栏下方的更多菜单，已显示时再次调用即关闭。 */
    fun toggleOverflowActions(actions: List<DetailPageOverflowAction>) {
        require(actions.isNotEmpty()) { "更多菜单至少需要一个操作" }
        // A second call while open only closes the menu; the actions passed are ignored.
        if (overflowActionContainer.visibility == VISIBLE) {
            hideOverflowActions()
            return
        }
        // The menu is rebuilt on every open, so each call reflects the current action list.
        val menu = createOverflowMenu(actions)
        overflowActionContainer.removeAllViews()
        overflowActionContainer.addView(
            menu,
            LayoutParams(dp(OVERFLOW_MENU_WIDTH_DP), LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
                // Matches the 58dp title bar height, so the pointer sits just below the bar.
                topMargin = dp(58)
                marginEnd = dp(OVERFLOW_MENU_END_MARGIN_DP)
                bottomMargin = dp(OVERFLOW_MENU_END_MARGIN_DP)
            },
        )
        // The layer fills the page, so any tap outside the menu hits the layer's click listener
        // and closes it.
        overflowActionContainer.visibility = VISIBLE
        overflowActionContainer.bringToFront()
    }

    fun hideOverflowActions() {
        overflowActionContainer.visibility = GONE
        overflowActionContainer.removeAllViews()
    }

    /** 被遮挡时隐藏底部按钮但保留占位，并改用卡片背景色。 */
    fun setBottomActionsObscured(obscured: Boolean) {
        bottomActionContainer.setBackgroundColor(
            context.getColor(if (obscured) R.color.card_background else android.R.color.transparent),
        )
        // INVISIBLE keeps the buttons' space, so the content padding and layout do not jump.
        repeat(bottomActionContainer.childCount) { index ->
            bottomActionContainer.getChildAt(index).visibility = if (obscured) INVISIBLE else VISIBLE
        }
    }

    private fun createPageColumn() = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(titleBar, LinearLayout.LayoutParams(MATCH_PARENT, dp(58)))
        // Zero height with weight 1 lets the content take all space left below the title bar.
        addView(contentHost, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
    }

    /** 页面承载区为底部按钮预留间隙。 */
    private fun createContentHost() = FrameLayout(context).apply {
        // The 54dp bottom padding equals the button height. Because clipToPadding is false,
        // content can scroll under the floating buttons while its last items stay reachable.
        setPadding(0, 0, 0, dp(54))
        clipToPadding = false
        setBackgroundColor(context.getColor(R.color.screen_background))
    }

    private fun createBottomActionContainer() = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        visibility = GONE
    }

    private fun createOverflowActionContainer() = FrameLayout(context).apply {
        visibility = GONE
        isClickable = true
        isFocusable = true
        setOnClickListener { hideOverflowActions() }
    }

    private fun createOverflowMenu(actions: List<DetailPageOverflowAction>) = FrameLayout(context).apply {
        // The pointer and card overlap, so children are allowed to draw past their own bounds.
        clipChildren = false
        // Clickable so taps on the menu are consumed here rather than reaching the layer that
        // closes it.
        isClickable = true
        addView(createOverflowCard(actions), LayoutParams(MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            // The card starts 10 - 2 = 8dp down, so the 10dp pointer overlaps it by 2dp and hides
            // the seam.
            topMargin = dp(OVERFLOW_POINTER_HEIGHT_DP - OVERFLOW_POINTER_OVERLAP_DP)
        })
        // Added after the card at the same elevation, so it draws over the overlapping strip.
        addView(ImageView(context).apply {
            setImageResource(R.drawable.bg_detail_overflow_pointer)
            elevation = dp(OVERFLOW_MENU_ELEVATION_DP).toFloat()
        }, LayoutParams(dp(OVERFLOW_POINTER_WIDTH_DP), dp(OVERFLOW_POINTER_HEIGHT_DP), Gravity.TOP or Gravity.END).apply {
            marginEnd = dp(OVERFLOW_POINTER_END_MARGIN_DP)
        })
    }

    private fun createOverflowCard(actions: List<DetailPageOverflowAction>) = ScrollView(context).apply {
        isClickable = true
        // Clips the scrolling rows to the rounded outline of the surface background.
        clipToOutline = true
        elevation = dp(OVERFLOW_MENU_ELEVATION_DP).toFloat()
        background = BusinessVisualStyle.createSurface(
            context,
            R.color.card_background,
            OVERFLOW_MENU_CORNER_RADIUS_DP,
            R.color.page_section_divider,
        )
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            actions.forEachIndexed { index, action ->
                if (index > 0) addView(createOverflowDivider())
                addView(createOverflowAction(action))
            }
        }, LayoutParams(MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    private fun createOverflowAction(action: DetailPageOverflowAction) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(OVERFLOW_ACTION_HORIZONTAL_PADDING_DP), 0, dp(OVERFLOW_ACTION_HORIZONTAL_PADDING_DP), 0)
        background = context.resolveBorderlessSelectableBackground()
        contentDescription = action.label
        isClickable = true
        isFocusable = true
        setOnClickListener {
            // The menu is hidden before the action runs. If the action calls
            // toggleOverflowActions, it therefore starts from the closed state and opens the menu
            // instead of closing it.
            hideOverflowActions()
            action.onClick()
        }
        addView(ImageView(context).apply {
            setImageResource(action.iconRes)
            imageTintList = ColorStateList.valueOf(context.getColor(action.tintColorRes))
        }, LinearLayout.LayoutParams(dp(OVERFLOW_ACTION_ICON_DP), dp(OVERFLOW_ACTION_ICON_DP)))
        addView(TextView(context).apply {
            text = action.label
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(action.tintColorRes))
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
            marginStart = dp(OVERFLOW_ACTION_TEXT_MARGIN_DP)
        })
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(OVERFLOW_ACTION_HEIGHT_DP))
    }

    private fun createOverflowDivider() = View(context).apply {
        setBackgroundColor(context.getColor(R.color.page_section_divider))
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(1)).apply {
            // Inset by the row padding so dividers line up with the icon and text, not the card
            // edge.
            marginStart = dp(OVERFLOW_ACTION_HORIZONTAL_PADDING_DP)
            marginEnd = dp(OVERFLOW_ACTION_HORIZONTAL_PADDING_DP)
        }
    }

    /** 底部按钮最多两个，替换前先移除旧按钮。 */
    fun showBottomActions(actions: List<DetailPageBottomAction>) {
        require(actions.size <= MAX_BOTTOM_ACTION_COUNT) {
            "详情页面底部最多支持 $MAX_BOTTOM_ACTION_COUNT 个悬浮按钮"
        }
        bottomActionContainer.removeAllViews()
        // With no actions the container and its padding collapse, so the content reaches the
        // bottom edge.
        bottomActionContainer.visibility = if (actions.isEmpty()) GONE else VISIBLE
        contentHost.setPadding(
            0,
            0,
            0,
            if (actions.isEmpty()) 0 else dp(54),
        )
        // Zero width with weight 1 makes a single button span the full width and two buttons split
        // it evenly.
        actions.forEach { action ->
            bottomActionContainer.addView(
                DetailPageBottomButton(context, action),
                LinearLayout.LayoutParams(0, dp(54), 1f),
            )
        }
    }

    private companion object {
        /**
         * Checked by both showPage and showBottomActions.
         */
        const val MAX_BOTTOM_ACTION_COUNT = 2
        const val OVERFLOW_MENU_WIDTH_DP = 164
        const val OVERFLOW_MENU_TOP_MARGIN_DP = 0
        const val OVERFLOW_MENU_END_MARGIN_DP = 12
        const val OVERFLOW_MENU_CORNER_RADIUS_DP = 8
        const val OVERFLOW_MENU_ELEVATION_DP = 10
        const val OVERFLOW_POINTER_END_MARGIN_DP = 22
        const val OVERFLOW_POINTER_WIDTH_DP = 20
        const val OVERFLOW_POINTER_HEIGHT_DP = 10
        const val OVERFLOW_POINTER_OVERLAP_DP = 2
        const val OVERFLOW_ACTION_HEIGHT_DP = 48
        const val OVERFLOW_ACTION_HORIZONTAL_PADDING_DP = 14
        const val OVERFLOW_ACTION_ICON_DP = 20
        const val OVERFLOW_ACTION_TEXT_MARGIN_DP = 10
    }
}
