/*
 * Floating action bar over the customer list. It shows while customers are selected or a group is
 * open, with the selection count and the actions of CustomerGroupActionContent (return to top,
 * back, clear, select all, start tasks) plus an add-customer chip. While it shows, the host's
 * bottom navigation is hidden; "back" brings the navigation back with the bar lifted above it,
 * and the next page scroll hides it again. Every change is reported through onBottomMenuChanged.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.isVisible
import com.zendalia.deviceinfo.R

/** Which selection actions are enabled: clearing, returning to the top and starting tasks. */
data class CustomerSelectionActions(
    val canClear: Boolean,
    val canReturnTop: Boolean,
    val canStart: Boolean
)

internal class CustomerSelectionActionBar(
    context: Context,
    onSelectAll: () -> Unit,
    onClear: () -> Unit,
    private val onBottomMenuChanged: (CustomerBottomMenuState) -> Unit,
    onStart: () -> Unit,
    onTop: () -> Unit,
    onAdd: () -> Unit
) : LinearLayout(context) {
    private var menuState = CustomerBottomMenuState()
    private val content = CustomerGroupActionContent(
        context,
        onTop,
        { report(menuState.actionsVisible, expanded = true) },
        onClear,
        onSelectAll,
        onStart
    )
    private val add = customerAction(context, context.getString(R.string.customer_create_action), onAdd).apply {
        tag = "customer-selection-add"
        textSize = 12f
        includeFontPadding = false
        setPadding(context.dp(12), context.dp(5), context.dp(12), context.dp(5))
        minimumHeight = 0
        minHeight = 0
        background = BusinessVisualStyle.createClickableSurface(context, R.color.card_background, 16, R.color.accent)
    }

    init {
        orientation = VERTICAL
        clipChildren = false
        tag = "customer-selection-bar"
        addView(add, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.END
            marginEnd = context.dp(8)
            bottomMargin = context.dp(5)
        })
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        isVisible = false
    }

    /**
     * groupCount is the open group's customer count as text, or null outside a group; loaded is
     * the number of rows on screen.
     */
    fun render(selected: Int, canReturnTop: Boolean, groupCount: String?, loaded: Int) {
        val visible = selected > 0 || groupCount != null
        val actions = customerSelectionActions(selected, canReturnTop)
        content.render(selected, groupCount ?: loaded.toString(), loaded, actions.canReturnTop)
        add.isVisible = groupCount != null && !actions.canStart
        isVisible = visible
        report(visible, if (visible) menuState.expanded else false)
    }

    /** A scroll of the page hides the navigation that "back" brought up. */
    fun onPageScrolled() {
        if (menuState.expanded) report(menuState.actionsVisible, expanded = false)
    }

    /**
     * The lowest y of the page, in a page of pageHeight pixels, that the bar leaves uncovered.
     */
    fun safeContentBottom(pageHeight: Int): Int {
        if (!isVisible) return pageHeight
        val margin = (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
        return pageHeight - height - margin + translationY.toInt().coerceAtMost(0)
    }

    private fun report(actionsVisible: Boolean, expanded: Boolean) {
        val next = CustomerBottomMenuState(actionsVisible, expanded, if (actionsVisible) this else null)
        if (next == menuState) return
        menuState = next
        onBottomMenuChanged(next)
    }
}
