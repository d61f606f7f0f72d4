/*
 * Builds a floating toolbar for group selection: a count badge sits above a row of five actions
 * (return to top, back, clear, select all, start) separated by thin dividers. Click handlers are
 * fixed at construction. The host calls render whenever the selection or the loaded data changes,
 * and render rewrites the badge and enables or dims each action. The start action is styled as
 * primary and gets more width, with its icon beside the text, while the other actions stack the
 * icon above the label.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

class CustomerGroupActionContent(
    context: Context,
    onTop: () -> Unit,
    onBack: () -> Unit,
    onCancel: () -> Unit,
    onAll: () -> Unit,
    onStart: () -> Unit
) : LinearLayout(context) {
    /**
     * Pill-shaped badge; its text is filled in by render.
     */
    private val count = customerText(context, "", bold = false).apply {
        includeFontPadding = false
        setTextColor(context.getColor(R.color.delivery_control_navy))
        setPadding(context.dp(12), context.dp(5), context.dp(12), context.dp(5))
        background = BusinessVisualStyle.createSurface(context, R.color.message_info_background, 16)
    }
    private val returnTop = action(R.string.action_return_to_top, R.drawable.ic_delivery_move_up, false, onTop)
    private val back = action(R.string.customer_browse_back, R.drawable.ic_navigation_back, false, onBack)
    private val cancel = action(R.string.customer_batch_clear, R.drawable.ic_delivery_cancel, false, onCancel)
    private val all = action(R.string.customer_group_select_all, R.drawable.ic_closing_completed, false, onAll)
    private val start = action(R.string.customer_delivery_task_submit, R.drawable.ic_delivery_navigation, true, onStart)

    init {
        orientation = VERTICAL
        // Lets children draw outside their own bounds, so the elevated action row is not clipped.
        clipChildren = false
        addView(count, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            marginStart = context.dp(8)
            bottomMargin = context.dp(5)
        })
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            elevation = context.dp(8).toFloat()
            setPadding(context.dp(5), context.dp(6), context.dp(5), context.dp(6))
            background = BusinessVisualStyle.createSurface(context, R.color.card_background, 30, R.color.delivery_card_border)
            // Adds a divider before every action except the first, so four 1 by 25 dp dividers
            // separate the five actions.
            listOf(returnTop, back, cancel, all, start).forEachIndexed { index, view ->
                if (index > 0) addView(View(context).apply {
                    setBackgroundColor(context.getColor(R.color.notification_detail_divider))
                }, LayoutParams(context.dp(1), context.dp(25)))
                // Width is shared by weight: start gets 1.65 and each other action gets 1, so
                // start takes about 29 percent (1.65 of 5.65) and also gets a 5 dp leading gap.
                addView(view, LayoutParams(0, context.dp(52), if (view === start) 1.65f else 1f).apply {
                    if (view === start) marginStart = context.dp(5)
                })
            }
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun render(selected: Int, total: String, loaded: Int, canReturnTop: Boolean) {
        // total arrives as a string; if it does not parse, the plain count format is used.
        val totalNumber = total.toIntOrNull()
        // Uses the partial message when more exist than are loaded. For example, selected 3, total
        // "120" and loaded 50 give the partial text, while total "50" with loaded 50 gives the
        // plain count.
        count.text = if (totalNumber != null && totalNumber > loaded) {
            context.getString(R.string.customer_group_selection_partial, selected, total, loaded)
        } else {
            context.getString(R.string.customer_group_selection_count, selected, total)
        }
        fun update(button: TextView, enabled: Boolean) {
            button.isEnabled = enabled
            // Disabled actions are dimmed to 42 percent opacity as well as made unclickable.
            button.alpha = if (enabled) 1f else 0.42f
        }
        update(returnTop, canReturnTop)
        // Clear and start need at least one selected customer, and select all needs at least one
        // loaded customer.
        update(cancel, selected > 0)
        update(all, loaded > 0)
        update(start, selected > 0)
        // The spoken label for select all carries the loaded count.
        all.contentDescription = context.getString(R.string.customer_group_select_all_accessibility, loaded)
    }

    private fun action(
        label: Int,
        icon: Int,
        primary: Boolean,
        click: () -> Unit
    ): TextView {
        val called = click
        return label.let(context::getString).let { customerAction(context, it, called) }.apply {
            includeFontPadding = false
            maxLines = 1
            setHorizontallyScrolling(false)
            // Text shrinks in 1 sp steps from 13 sp for the primary action, or 11 sp for the
            // others, down to 9 sp, so it fits on one line in a narrow cell.
            setAutoSizeTextTypeUniformWithConfiguration(9, if (primary) 13 else 11, 1, TypedValue.COMPLEX_UNIT_SP)
            setPadding(context.dp(2), context.dp(3), context.dp(2), context.dp(3))
            val textTone = context.getColor(
                if (primary) R.color.card_background else R.color.delivery_control_navy
            )
            setTextColor(textTone)
            background = BusinessVisualStyle.createClickableSurface(
                context,
                if (primary) R.color.accent else R.color.card_background,
                24
            )
            // mutate gives this view its own drawable state, so tinting does not affect other uses
            // of the same icon. Bounds are set explicitly because setCompoundDrawablesRelative
            // keeps the drawable's existing bounds.
            val resolved = requireNotNull(context.getDrawable(icon)).mutate().apply {
                setTint(textTone)
                setBounds(0, 0, context.dp(18), context.dp(18))
            }
            compoundDrawablePadding = context.dp(3)
            // The primary action places its icon at the start; the others put it above the label.
            if (primary) setCompoundDrawablesRelative(resolved, null, null, null)
            else setCompoundDrawablesRelative(null, resolved, null, null)
        }
    }
}
