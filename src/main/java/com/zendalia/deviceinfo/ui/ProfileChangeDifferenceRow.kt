/*
 * Lays a label and its comparison side by side, or stacks them vertically. The choice is made on
 * each measure, from the flag passed in, the font scale and the available width. Four LayoutParams
 * objects are built once and swapped in only when the mode changes.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout

/** Shows a label beside its comparison, stacking them when space is short or text is large. */
class ProfileChangeDifferenceRow(
    context: Context,
    private val label: View,
    private val comparison: View,
    private val hasLongValue: Boolean
) : LinearLayout(context) {
    private val stackedLabelParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
        bottomMargin = dp(context, 3)
    }
    private val inlineLabelParams = LayoutParams(dp(context, 76), WRAP_CONTENT)
    private val stackedComparisonParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    private val inlineComparisonParams = LayoutParams(0, WRAP_CONTENT, 1f)
    /**
     * Starts as null so that the first measure always applies one set of params.
     */
    private var stacked: Boolean? = null

    init {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, dp(context, 4), 0, dp(context, 4))
        addView(label)
        addView(comparison)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val available = MeasureSpec.getSize(widthMeasureSpec) -
            paddingLeft - paddingRight
        // Stack for long values, enlarged fonts, or rows narrower than 300dp.
        val shouldStack = hasLongValue ||
            resources.configuration.fontScale > 1.15f ||
            available < dp(context, 300)
        // Swapping only on a change avoids setting new params, and so asking for a new layout, on
        // every measure pass. For example, 280 dp of free width gives a vertical stack.
        if (stacked != shouldStack) {
            stacked = shouldStack
            orientation = if (shouldStack) VERTICAL else HORIZONTAL
            label.layoutParams = if (shouldStack) {
                stackedLabelParams
            } else {
                inlineLabelParams
            }
            comparison.layoutParams = if (shouldStack) {
                stackedComparisonParams
            } else {
                inlineComparisonParams
            }
        }
        // Runs after the params are swapped, so this pass measures with the new orientation.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
