/*
 * Shows a row of equal-width text options with an indicator that slides under the selected one.
 * The constructor builds a divider, the indicator and one label per option. Every selection or
 * mode change then goes through updateSelectionState, which recolors the labels and then has
 * updateIndicator size and move the indicator once the bar's width is known. Sticky mode swaps the
 * padded rounded look for a flat bar with a bottom divider and a thin accent underline.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

/**
 * Options are matched by == on their values. labelViews is keyed by value, so two options with
 * equal values keep only the last label there.
 */
internal class SlidingSelectionBar<T : Any>(
    context: Context,
    options: List<SlidingSelectionOption<T>>,
    initialSelection: T,
    private val onSelectionChanged: (T) -> Unit,
    private val selectedTextColorRes: Int? = null
) : FrameLayout(context) {
    /**
     * The copy keeps the segment count and order fixed even if the caller's list changes
     * afterwards.
     */
    private val options = options.toList()
    /**
     * Filled by createOptionView while init builds the options row. updateSelectionState walks it
     * to restyle every label.
     */
    private val labelViews = mutableMapOf<T, TextView>()
    private val dividerView = createDividerView()
    private val indicatorView = createIndicatorView()
    private val indicatorInterpolator = AccelerateDecelerateInterpolator()
    /**
     * Only setSelection changes this after construction. onSelectionChanged is not called for the
     * initial value.
     */
    private var selectedValue = initialSelection
    private var isStickyMode = false

    init {
        require(this.options.isNotEmpty()) { "滑动选择框至少需要一个选项" }
        require(this.options.any { it.value == initialSelection }) { "初始选项必须存在" }
        setPadding(dp(INNER_PADDING_DP), dp(INNER_PADDING_DP), dp(INNER_PADDING_DP), dp(INNER_PADDING_DP))
        background = BusinessVisualStyle.createSurface(context, R.color.delivery_tabs_background, CORNER_RADIUS_DP)
        // The divider and indicator are added before the options row, so the labels draw on top of
        // them.
        addView(dividerView, LayoutParams(LayoutParams.MATCH_PARENT, dp(STICKY_DIVIDER_HEIGHT_DP), Gravity.BOTTOM))
        // Width starts at 0 until updateIndicator sets it from the measured segment width.
        addView(indicatorView, LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(createOptionsRow(), LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Re-position the indicator whenever the bar's width changes
        addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            if (right - left != oldRight - oldLeft) updateIndicator(animated = false)
        }
        // Placement is posted. If the bar has no width yet when it runs, it is skipped, and the
        // layout listener places the indicator once the width changes.
        updateSelectionState(animated = false)
    }

    fun setSelection(value: T) {
        // Unknown values throw IllegalArgumentException. Choosing the already selected value
        // returns without a callback.
        require(options.any { it.value == value }) { "选择值必须存在于选项中" }
        if (value == selectedValue) return
        selectedValue = value
        updateSelectionState(animated = true)
        // The callback runs after the labels are restyled. The indicator move is still pending at
        // that point.
        onSelectionChanged(value)
    }

    fun setStickyMode(sticky: Boolean) {
        if (isStickyMode == sticky) return
        isStickyMode = sticky
        // Sticky mode drops the inner padding, so the bottom-aligned divider and underline reach
        // the bar's edge.
        val inset = if (sticky) 0 else dp(INNER_PADDING_DP)
        setPadding(inset, inset, inset, inset)
        background = BusinessVisualStyle.createSurface(
            context,
            if (sticky) R.color.card_background else R.color.delivery_tabs_background,
            if (sticky) 0 else CORNER_RADIUS_DP
        )
        outlineProvider = if (sticky) null else ViewOutlineProvider.BACKGROUND
        dividerView.visibility = if (sticky) View.VISIBLE else View.GONE
        (indicatorView.layoutParams as LayoutParams).also {
            it.height = if (sticky) dp(STICKY_INDICATOR_HEIGHT_DP) else ViewGroup.LayoutParams.MATCH_PARENT
            it.gravity = if (sticky) Gravity.BOTTOM else Gravity.NO_GRAVITY
            // Reassigning layoutParams requests a new layout with the changed height and gravity.
            indicatorView.layoutParams = it
        }
        indicatorView.background = BusinessVisualStyle.createSurface(
            context,
            if (sticky) R.color.accent else R.color.card_background,
            if (sticky) 0 else INDICATOR_CORNER_RADIUS_DP,
            if (sticky) null else R.color.delivery_card_border
        )
        // This is not animated, because the indicator's size and shape just changed. Label colors
        // also depend on isStickyMode.
        updateSelectionState(animated = false)
    }

    private fun createDividerView() = View(context).apply {
        setBackgroundColor(context.getColor(R.color.page_section_divider))
        visibility = View.GONE
    }

    private fun createIndicatorView() = View(context).apply {
        background = BusinessVisualStyle.createSurface(
            context,
            R.color.card_background,
            INDICATOR_CORNER_RADIUS_DP,
            R.color.delivery_card_border
        )
    }

    private fun createOptionsRow() = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        options.forEach { addView(createOptionView(it), LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)) }
    }

    private fun createOptionView(option: SlidingSelectionOption<T>) = TextView(context).apply {
        text = option.label
        textSize = 14f
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
        contentDescription = option.label
        setOnClickListener { setSelection(option.value) }
        labelViews[option.value] = this
    }

    private fun updateSelectionState(animated: Boolean) {
        labelViews.forEach { (value, label) ->
            val isSelected = value == selectedValue
            label.isSelected = isSelected
            // Color priority: an explicit selected color wins. Next, every label uses primary text
            // in sticky mode. Otherwise the selected label is navy and the others use secondary
            // text.
            val textColor = if (isSelected && selectedTextColorRes != null) {
                selectedTextColorRes
            } else if (isStickyMode) {
                R.color.primary_text
            } else if (isSelected) {
                R.color.delivery_control_navy
            } else {
                R.color.secondary_text
            }
            label.setTextColor(context.getColor(textColor))
            label.setTypeface(Typeface.DEFAULT, if (isSelected) Typeface.BOLD else Typeface.NORMAL)
        }
        updateIndicator(animated)
    }

    private fun updateIndicator(animated: Boolean) {
        // Posting delays the read of width and padding until after pending layout, including
        // padding just changed by setStickyMode.
        post {
            val availableWidth = width - paddingStart - paddingEnd
            if (availableWidth <= 0) return@post
            // Integer division drops any remainder. For example, 302 px over 3 options gives 100
            // px segments, leaving 2 px unused at the end.
            val segmentWidth = availableWidth / options.size
            val targetWidth = if (isStickyMode) {
                // In sticky mode the underline is 70 dp but never wider than its segment.
                dp(STICKY_INDICATOR_WIDTH_DP).coerceAtMost(segmentWidth)
            } else {
                segmentWidth
            }
            // Every selection is checked against options, so this index is always found.
            val targetIndex = options.indexOfFirst { it.value == selectedValue }
            val layoutParams = indicatorView.layoutParams as LayoutParams
            if (layoutParams.width != targetWidth) {
                layoutParams.width = targetWidth
                indicatorView.layoutParams = layoutParams
            }
            // Center the indicator within the selected segment
            val targetTranslation = targetIndex * segmentWidth + (segmentWidth - targetWidth) / 2f
            // Stops any running slide, so a quick second selection starts from the indicator's
            // current position.
            indicatorView.animate().cancel()
            // The indicator animates only once it has been laid out; before that, the translation
            // is set directly.
            if (animated && indicatorView.isLaidOut) {
                indicatorView.animate()
                    .translationX(targetTranslation)
                    .setDuration(INDICATOR_ANIMATION_DURATION_MS)
                    .setInterpolator(indicatorInterpolator)
                    .start()
            } else {
                indicatorView.translationX = targetTranslation
            }
        }
    }

    private companion object {
        const val INNER_PADDING_DP = 3
        const val CORNER_RADIUS_DP = 8
        const val INDICATOR_CORNER_RADIUS_DP = 6
        const val INDICATOR_ANIMATION_DURATION_MS = 180L
        const val STICKY_DIVIDER_HEIGHT_DP = 1
        const val STICKY_INDICATOR_HEIGHT_DP = 2
        const val STICKY_INDICATOR_WIDTH_DP = 70
    }
}
