/*
 * Builds a horizontal header bar in code, with a leading icon, a title with a small refresh
 * indicator beside it, and a row on the right that holds either action buttons or a status text.
 * Callers choose a mode with showPageTitle or showDetailTitle. Each of these first clears the
 * refresh indicator and applies a style, then rebuilds the icon, title and actions, because the
 * action buttons are shaped from the style stored in currentStyle. setCompactProgress then shrinks
 * the vertical padding and raises the bar as progress goes from 0 to 1.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

class PageTitleBar(context: Context) : LinearLayout(context) {
    /**
     * The child views are built in property initializers, which run before init, so they already
     * exist when init adds them to the layout.
     */
    private val leadingIconView = createLeadingIconView()
    private val titleView = createTitleView()
    private val refreshIndicator = TaskDetailRefreshIndicator(context)
    private val actionContainer = createActionContainer()
    /**
     * Read by createActionButton and showStatus to pick button shape and text colour; only
     * applyStyle changes it.
     */
    private var currentStyle = PageTitleStyle.DEFAULT

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(
            dp(20),
            dp(EXPANDED_VERTICAL_PADDING_DP),
            dp(HORIZONTAL_END_PADDING_DP),
            dp(EXPANDED_VERTICAL_PADDING_DP)
        )
        // Matches the DEFAULT branch of applyStyle, so the bar already looks like the default
        // style before any show call.
        setBackgroundColor(context.getColor(R.color.card_background))
        elevation = dp(1).toFloat()
        // Lets children draw outside their own bounds and into the padding area without being
        // clipped.
        clipChildren = false
        clipToPadding = false

        addView(leadingIconView)
        // The title block has zero width and weight 1, so it fills whatever space the icon and the
        // actions leave; the 12 and 4 margins separate it from both.
        addView(
            createTitleContent(),
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).withHorizontalMargins(dp(12), dp(4))
        )
        addView(actionContainer)
    }

    /**
     * Only forwards to the indicator; the next showPageTitle or showDetailTitle clears this state
     * again.
     */
    internal fun showTaskRefreshState(loading: Boolean, failed: Boolean) {
        refreshIndicator.showState(loading, failed)
    }

    internal fun clearTaskRefreshState() {
        refreshIndicator.clear()
    }

    /**
     * Changes only the visible text; unlike the show methods, it leaves contentDescription at the
     * previous title.
     */
    internal fun updateTitle(title: String) {
        titleView.text = title
    }

    fun showPageTitle(
        iconRes: Int,
        title: String,
        actions: List<PageTitleAction> = emptyList(),
        style: PageTitleStyle = PageTitleStyle.DEFAULT
    ) {
        refreshIndicator.clear()
        applyStyle(style)
        // Only BUSINESS_GRADIENT tints the icon with card_background, while DEFAULT and DETAIL
        // passed here get the accent tint. No click handler is passed, so the icon is made
        // non-clickable.
        configureLeadingIcon(
            iconRes = iconRes,
            tintColorRes = if (style.usesLightForeground()) R.color.card_background else R.color.accent
        )
        titleView.text = title
        // Must come after applyStyle, because each button's shape is chosen from currentStyle when
        // the button is created.
        showActions(actions)
        // The bar as a whole is announced by its title.
        contentDescription = title
    }

    fun showDetailTitle(
        title: String,
        actions: List<PageTitleAction> = emptyList(),
        onBack: () -> Unit
    ) {
        refreshIndicator.clear()
        applyStyle(PageTitleStyle.DETAIL)
        // Here the leading icon becomes a back button, with a click listener, a selectable
        // background and a spoken label.
        configureLeadingIcon(
            iconRes = R.drawable.ic_navigation_back,
            tintColorRes = R.color.card_background,
            onClick = onBack,
            contentDescriptionText = context.getString(R.string.action_back)
        )
        titleView.text = title
        showActions(actions)
        contentDescription = title
    }

    /**
     * Assigns the id to the leading icon in any mode; the icon acts as a back button only after
     * showDetailTitle.
     */
    fun setBackButtonViewId(viewId: Int) {
        leadingIconView.id = viewId
    }

    /**
     * A progress of 0 means fully expanded and 1 means fully compact; values outside that range
     * are clamped.
     */
    fun setCompactProgress(progress: Float) {
        val bounded = progress.coerceIn(0f, 1f)
        // Vertical padding shrinks linearly to zero. For progress 0.25 it is three quarters of
        // dp(9), truncated by toInt; for 1, or 1.5 after clamping, it is 0.
        val padding = (dp(EXPANDED_VERTICAL_PADDING_DP) * (1f - bounded)).toInt()
        setPadding(dp(20), padding, dp(HORIZONTAL_END_PADDING_DP), padding)
        // The Z lift grows from 0 to dp(2) by the same factor.
        translationZ = dp(COMPACT_DRAWING_Z_DP) * bounded
        // Any progress above 0 removes the outline, so the bar casts no elevation shadow; at
        // exactly 0 the background outline and its shadow come back.
        outlineProvider = if (bounded > 0f) null else ViewOutlineProvider.BACKGROUND
    }

    /**
     * Existing action buttons keep their old look; callers rebuild them afterwards with
     * showActions.
     */
    private fun applyStyle(style: PageTitleStyle) {
        currentStyle = style
        when (style) {
            PageTitleStyle.DEFAULT -> {
                // A solid colour replaces any gradient left by an earlier style.
                setBackgroundColor(context.getColor(R.color.card_background))
                titleView.setTextColor(context.getColor(R.color.primary_text))
                elevation = dp(1).toFloat()
            }

            PageTitleStyle.BUSINESS_GRADIENT -> {
                // Both gradient styles use card_background for the title text and set elevation to
                // 0.
                background = createBusinessGradient()
                titleView.setTextColor(context.getColor(R.color.card_background))
                elevation = 0f
            }

            PageTitleStyle.DETAIL -> {
                background = createDetailGradient()
                titleView.setTextColor(context.getColor(R.color.card_background))
                elevation = 0f
            }
        }
    }

    /**
     * Both gradients start from the same top colour and differ only in the bottom colour.
     */
    private fun createBusinessGradient(): GradientDrawable =
        GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                context.getColor(R.color.delivery_header_background),
                context.getColor(R.color.business_header_gradient_middle)
            )
        )

    private fun createDetailGradient(): GradientDrawable =
        GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                context.getColor(R.color.delivery_header_background),
                context.getColor(R.color.detail_header_gradient_end)
            )
        )

    private fun createLeadingIconView(): ImageButton =
        ImageButton(context).apply {
            setPadding(dp(4), dp(4), dp(4), dp(4))
            background = null
            // A fixed 36 by 36 square, with 4 of padding on each side around the icon.
            layoutParams = LayoutParams(dp(36), dp(36))
        }

    private fun configureLeadingIcon(
        iconRes: Int,
        tintColorRes: Int,
        contentDescriptionText: String? = null,
        onClick: (() -> Unit)? = null
    ) {
        leadingIconView.setImageResource(iconRes)
        leadingIconView.imageTintList = ColorStateList.valueOf(context.getColor(tintColorRes))
        // A null description in page mode clears any back-button label left over from detail mode.
        leadingIconView.contentDescription = contentDescriptionText
        leadingIconView.tooltipText = contentDescriptionText
        // The selectable background is set only when there is a click handler; otherwise it is
        // null, so a page icon shows no press feedback.
        leadingIconView.background = onClick?.let { context.resolveBorderlessSelectableBackground() }
        leadingIconView.setOnClickListener(onClick?.let { callback -> View.OnClickListener { callback() } })
        // Set explicitly after the listener, because passing a null listener does not reset the
        // clickability left over from an earlier detail title.
        leadingIconView.isClickable = onClick != null
        leadingIconView.isFocusable = onClick != null
    }

    private fun createTitleView(): TextView =
        TextView(context).apply {
            textSize = 19f
            gravity = Gravity.CENTER_VERTICAL
            setTextColor(context.getColor(R.color.primary_text))
            // Keeps the current typeface family and only adds bold.
            setTypeface(typeface, Typeface.BOLD)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }

    private fun createTitleContent(): FrameLayout =
        FrameLayout(context).apply {
            // The frame vertically centres an inner row that holds the title, followed by the 8 by
            // 8 refresh indicator placed 6 after it.
            addView(
                LinearLayout(context).apply {
                    orientation = HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(
                        titleView,
                        LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f)
                    )
                    addView(
                        refreshIndicator,
                        LayoutParams(dp(8), dp(8)).apply {
                            marginStart = dp(6)
                        }
                    )
                },
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL
                )
            )
        }

    private fun createActionContainer(): LinearLayout =
        LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }

    internal fun showActions(actions: List<PageTitleAction>) {
        // More than MAX_ACTION_COUNT (4) actions throws IllegalArgumentException before anything
        // is removed; an empty list just clears the row.
        require(actions.size <= MAX_ACTION_COUNT) { "页面标题行最多支持 4 个操作按钮" }
        // Replaces everything in the container, including any status text added by showStatus.
        actionContainer.removeAllViews()
        actions.forEach { action -> actionContainer.addView(createActionButton(action)) }
    }

    internal fun showStatus(value: String) {
        // Status text and action buttons share one container, so showing a status removes all
        // actions.
        actionContainer.removeAllViews()
        actionContainer.addView(
            TextView(context).apply {
                text = value
                textSize = 12f
                gravity = Gravity.CENTER_VERTICAL
                setTextColor(
                    context.getColor(
                        if (currentStyle == PageTitleStyle.DEFAULT) {
                            R.color.secondary_text
                        } else {
                            R.color.card_background
                        }
                    )
                )
                setPadding(dp(6), 0, 0, 0)
                maxLines = 2
                tag = "page.title.status"
            },
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        )
    }

    /**
     * DEFAULT gets icon-only buttons, while BUSINESS_GRADIENT and DETAIL get labelled pill
     * buttons.
     */
    private fun createActionButton(action: PageTitleAction): View =
        when (currentStyle) {
            PageTitleStyle.DEFAULT -> createDefaultActionButton(action)
            else -> createDeliveryActionButton(action)
        }

    private fun createDefaultActionButton(action: PageTitleAction): ImageButton =
        ImageButton(context).apply {
            setImageResource(action.iconRes)
            // Only default buttons use the action's own tint; gradient buttons always use
            // card_background.
            imageTintList = ColorStateList.valueOf(context.getColor(action.tintColorRes))
            setPadding(dp(9), dp(9), dp(9), dp(9))
            background = context.resolveBorderlessSelectableBackground()
            contentDescription = action.label
            tooltipText = action.label
            // The clicked view is passed on to the action.
            setOnClickListener { action.performClick(it) }
            layoutParams = LayoutParams(dp(40), dp(40))
        }

    private fun createDeliveryActionButton(action: PageTitleAction): LinearLayout =
        LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(dp(9), 0, dp(9), 0)
            background = context.resolveBorderlessSelectableBackground()
            contentDescription = action.label
            tooltipText = action.label
            // The row itself is the click target; its icon and label have no listeners of their
            // own.
            isClickable = true
            isFocusable = true
            setOnClickListener { action.performClick(it) }

            if (action.showIcon) {
                addView(createDeliveryActionIcon(action))
            }

            addView(
                createDeliveryActionLabel(action),
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    // The 5 gap exists only when an icon comes before the label.
                    if (action.showIcon) {
                        marginStart = dp(5)
                    }
                }
            )

            // Height is fixed at 34 while width wraps the content; each button also has a start
            // margin of 4.
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, dp(34)).apply {
                marginStart = dp(4)
            }
        }

    private fun createDeliveryActionIcon(action: PageTitleAction): ImageView =
        ImageView(context).apply {
            setImageResource(action.iconRes)
            imageTintList = ColorStateList.valueOf(context.getColor(R.color.card_background))
            layoutParams = LayoutParams(dp(17), dp(17))
        }

    private fun createDeliveryActionLabel(action: PageTitleAction): TextView =
        TextView(context).apply {
            text = action.label
            textSize = 12f
            maxLines = 1
            setTextColor(context.getColor(R.color.card_background))
        }

    private fun LinearLayout.LayoutParams.withHorizontalMargins(
        startMargin: Int,
        endMargin: Int
    ): LinearLayout.LayoutParams =
        apply {
            marginStart = startMargin
            marginEnd = endMargin
        }

    /**
     * Used only for the leading icon tint in showPageTitle; DETAIL does not count as light here.
     */
    private fun PageTitleStyle.usesLightForeground(): Boolean = this == PageTitleStyle.BUSINESS_GRADIENT

    companion object {
        const val HEIGHT_DP = 58
        private const val EXPANDED_VERTICAL_PADDING_DP = 9
        private const val HORIZONTAL_START_PADDING_DP = 20
        private const val HORIZONTAL_END_PADDING_DP = 12
        private const val COMPACT_DRAWING_Z_DP = 2
        /**
         * Enforced by the require in showActions.
         */
        private const val MAX_ACTION_COUNT = 4
    }
}
