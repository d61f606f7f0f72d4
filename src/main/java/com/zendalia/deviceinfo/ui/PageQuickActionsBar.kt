/*
 * Shows a bar of up to four equal-width quick-action cards and hides it when there are none. Each
 * call to showActions rebuilds the whole row and makes the last card the filled primary one, while
 * the others are outlined. A mask can cover a run of cards with a message; covered cards take no
 * taps. The purchase, delivery and store pages share this bar.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal class PageQuickActionsBar(context: Context) : LinearLayout(context) {
    private val actionRow = createActionRow()
    private val maskView = createMaskView()
    private var maskStart = 0
    private var maskCount = 0

    /** The filled last card, or null while the bar shows no actions. */
    val primaryActionView: View?
        get() = actionRow.getChildAt(actionRow.childCount - 1)

    init {
        orientation = VERTICAL
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        // Stays hidden until showActions receives at least one action.
        visibility = GONE
        // The mask sits over the row in one frame; onLayout of the frame places it on the covered
        // cards.
        val frame = object : FrameLayout(context) {
            override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
                super.onLayout(changed, left, top, right, bottom)
                layoutMask()
            }
        }
        frame.addView(actionRow, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        frame.addView(maskView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(
            frame,
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
    }

    /**
     * Covers coveredActionCount cards from firstCoveredActionIndex on, showing messageRes when
     * given. A count of zero, or a range past the cards shown, removes the mask. Apply it after
     * showActions, whose cards the indices refer to.
     */
    fun setActionMask(coveredActionCount: Int, messageRes: Int? = null, firstCoveredActionIndex: Int = 1) {
        maskView.animate().cancel()
        maskView.alpha = 1f
        maskStart = firstCoveredActionIndex
        maskCount = coveredActionCount.coerceAtMost(actionRow.childCount - firstCoveredActionIndex)
        maskView.text = messageRes?.let(context::getString).orEmpty()
        maskView.visibility = if (maskCount > 0) VISIBLE else GONE
        requestLayout()
    }

    /**
     * While locked every card but the primary one is covered, so only the run action stays usable.
     * With animateUnlock the mask fades out instead of vanishing.
     */
    fun setBusinessActionsLocked(locked: Boolean, animateUnlock: Boolean) {
        if (locked) {
            setActionMask(actionRow.childCount - 1, R.string.delivery_action_mask_store_closed, 0)
        } else if (animateUnlock && maskView.visibility == VISIBLE) {
            maskView.animate().alpha(0f).setDuration(UNLOCK_FADE_MS).withEndAction { setActionMask(0) }.start()
        } else {
            setActionMask(0)
        }
    }

    private fun layoutMask() {
        if (maskView.visibility != VISIBLE) return
        val first = actionRow.getChildAt(maskStart) ?: return
        val last = actionRow.getChildAt(maskStart + maskCount - 1) ?: return
        val width = last.right - first.left
        val height = first.bottom - first.top
        maskView.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
        maskView.layout(
            actionRow.left + first.left,
            actionRow.top + first.top,
            actionRow.left + last.right,
            actionRow.top + first.bottom,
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

    private fun createMaskView(): TextView = TextView(context).apply {
        visibility = GONE
        gravity = Gravity.CENTER
        textSize = 12f
        setTextColor(context.getColor(R.color.secondary_text))
        background = BusinessVisualStyle.createSurface(
            context,
            R.color.store_business_locked_mask_background,
            QUICK_ACTION_CORNER_RADIUS_DP,
            R.color.store_business_locked_mask_border,
        )
        // Takes the taps meant for the cards underneath.
        isClickable = true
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
        const val UNLOCK_FADE_MS = 220L
    }
}
