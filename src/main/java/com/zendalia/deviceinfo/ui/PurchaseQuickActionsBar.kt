/*
 * Shows a bar of up to four equal-width quick-action cards and hides it when there are none. Each
 * call to showActions rebuilds the whole row and makes the last card the filled primary one, while
 * the others are outlined.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zendalia.deviceinfo.R

internal class PurchaseQuickActionsBar(context: Context) : LinearLayout(context) {
    private val actionRow = createActionRow()

    init {
        orientation = VERTICAL
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        // Stays hidden until showActions receives at least one action.
        visibility = GONE
        addView(
            actionRow,
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
    }

    /**
     * Replaces all cards and throws IllegalArgumentException for more than four actions. Each card
     * gets width 0 and weight 1, so the cards split the row evenly, each 64 dp tall.
     */
    fun showActions(actions: List<IconTextAction>) {
        require(actions.size <= MAX_ACTION_COUNT) { "页面快捷功能区最多支持 $MAX_ACTION_COUNT 个按钮" }
        actionRow.removeAllViews()
        visibility = if (actions.isEmpty()) GONE else VISIBLE
        actions.forEachIndexed { index, action ->
            val actionView = createActionView(action, primary = index == actions.lastIndex)
            val params = LinearLayout.LayoutParams(
                0,
                dp(ACTION_HEIGHT_DP),
                1f,
            )
            // Gaps go only between cards, so n cards get n-1 gaps.
            if (index > 0) {
                params.marginStart = dp(ACTION_GAP_DP)
            }
            actionRow.addView(actionView, params)
        }
        // Joins every label, using a full-width comma, so accessibility services announce them
        // all.
        contentDescription = actions.joinToString("，") { it.label }
    }

    private fun createActionRow(): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(
            dp(8),
            dp(4),
            dp(8),
            dp(6),
        )
    }

    private fun createActionView(action: IconTextAction, primary: Boolean): IconTextActionView =
        IconTextActionView(context, iconSizeDp = 26, labelTextSizeSp = 12f).apply {
            bind(action)
            // Only the last card is filled with its tint color.
            if (primary) {
                applyFilledCardStyle(action.tintColorRes, QUICK_ACTION_CORNER_RADIUS_DP)
            } else {
                applyOutlinedCardStyle(QUICK_ACTION_CORNER_RADIUS_DP)
            }
        }

    private companion object {
        const val MAX_ACTION_COUNT = 4
        const val ACTION_GAP_DP = 4
        const val ACTION_HEIGHT_DP = 64
        const val QUICK_ACTION_CORNER_RADIUS_DP = 3
    }
}
