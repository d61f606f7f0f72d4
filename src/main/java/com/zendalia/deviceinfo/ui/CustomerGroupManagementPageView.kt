/*
 * Shows customer groups for each readable business type as a tree of cards under a search bar,
 * with pull-to-refresh and add, rename and delete actions that appear only when managing is
 * allowed. submitState, applyAccess and showFailure each update the shared fields state, counts,
 * ready and failure, then call renderContent, which rebuilds the whole list. Until counts cover
 * every readable type, only a loading or failure message is shown. Filtering is by name and
 * changes only which cards appear, never the section totals.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

/**
 * readableTypes and canManage are vars because applyAccess replaces them after construction; the
 * lambdas only report user intent and never change this view's state.
 */
class CustomerGroupManagementPageView(
    context: Context,
    initialState: CustomerGroupManagementState,
    private val onAddGroup: (CustomerBusinessType) -> Unit,
    private val onRenameGroup: (CustomerBusinessType, ManagedCustomerGroup) -> Unit,
    private val onDeleteGroup: (CustomerBusinessType, ManagedCustomerGroup) -> Unit,
    private var readableTypes: List<CustomerBusinessType> = CustomerBusinessType.entries,
    private var canManage: Boolean = true,
    private val onRetry: () -> Unit = {},
) : LinearLayout(context) {
    private val list = LinearLayout(context).apply { orientation = VERTICAL }
    // Every keystroke stores the query and rebuilds the list; the search bar itself sits outside
    // the list, so it survives the rebuild.
    private val search = CustomerSearchBar(context, R.string.customer_route_search) {
        query = it
        renderContent()
    }.apply { tag = "customer-routes-search" }
    private var state = sanitizeCustomerGroupManagementState(initialState)
    // Counts are keyed by type, then by group id as a string; null means not loaded, which keeps
    // ready false.
    private var counts: Map<CustomerBusinessType, Map<String?, Long>>? = null
    private var query = ""
    private var ready = false
    private var failure: String? = null

    init {
        orientation = VERTICAL
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        setPadding(dp(12), dp(12), dp(12), 0)
        addView(search, LayoutParams(-1, dp(46)))
        addView(PagePullRefreshScrollView(context).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            setPullRefreshCallbacks({ _, _ -> }) { onRetry() }
            addView(list, LayoutParams(-1, -2))
        }, LayoutParams(-1, 0, 1f))
        renderContent()
    }

    fun submitState(
        updatedState: CustomerGroupManagementState,
        updatedCounts: Map<CustomerBusinessType, Map<String?, Long>>? = counts,
    ) {
        state = sanitizeCustomerGroupManagementState(updatedState)
        counts = updatedCounts
        ready = updatedCounts?.keys?.containsAll(readableTypes) == true
        // A new state clears any earlier failure, so the retry action disappears.
        failure = null
        renderContent()
    }

    fun applyAccess(types: List<CustomerBusinessType>, manage: Boolean) {
        readableTypes = types
        canManage = manage
        // Counts for types that are no longer readable are dropped.
        counts = counts?.filterKeys { it in types }
        // Ready only when the remaining counts cover every requested type; e.g. counts for
        // DELIVERY only with types [DELIVERY, PURCHASE] gives false and shows loading. Null counts
        // also give false.
        ready = counts?.keys?.containsAll(types) == true
        renderContent()
    }

    fun showFailure(message: String) {
        failure = message
        ready = false
        renderContent()
    }

    private fun renderContent() {
        list.removeAllViews()
        if (!ready) {
            list.addView(text(failure ?: "正在加载线路分组…", 14f).apply {
                gravity = Gravity.CENTER
                setPadding(dp(12), dp(28), dp(12), dp(12))
            })
            // The retry action appears only after showFailure, not while loading.
            if (failure != null) list.addView(action("重新加载", false, "customer-routes-retry", onRetry))
            return
        }
        readableTypes.forEach { type ->
            val allGroups = state.groupsFor(type)
            // Matching is a case-insensitive substring test; an empty query keeps every group.
            val groups = allGroups.filter { query.isEmpty() || it.name.contains(query, true) }
            val params = params().apply { topMargin = dp(20) }
            // The header count uses allGroups, so it stays the same while the search narrows the
            // cards.
            list.addView(sectionHeader(type, allGroups.size), params)
            groups.forEach { group -> list.addView(branch(card(type, group), false), params()) }
            if (query.isNotEmpty() && groups.isEmpty()) {
                list.addView(branch(text("未找到匹配分组", 13f), false), params())
            }
            // The ungrouped card is always added last in each section, even when the search
            // matches nothing, and it alone gets last = true.
            list.addView(branch(card(type, null), true), params())
        }
        // A 24dp spacer keeps the final card clear of the bottom edge.
        list.addView(View(context), LayoutParams(1, dp(24)))
    }

    private fun sectionHeader(type: CustomerBusinessType, count: Int): LinearLayout = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        orientation = HORIZONTAL
        tag = "customer-routes-section-${type.name}"
        addView(ImageView(context).apply {
            setImageResource(if (type == CustomerBusinessType.DELIVERY) R.drawable.ic_delivery else R.drawable.ic_purchase)
            setColorFilter(context.getColor(R.color.accent))
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LayoutParams(dp(26), dp(26)).apply { marginEnd = dp(8) })
        addView(LinearLayout(context).apply {
            // Above a font scale of 1.2 the title and total stack vertically so that they fit.
            orientation = if (resources.configuration.fontScale > 1.2f) VERTICAL else HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(text(context.getString(type.labelRes), 18f, bold = true))
            addView(text("  $count 个分组", 12f, secondary = true).apply {
                tag = "customer-routes-total-${type.name}"
            })
        }, LayoutParams(0, -2, 1f))
        if (canManage) addView(action("＋ 新建分组", false, "customer-routes-add-${type.name}") {
            search.clearFocus()
            onAddGroup(type)
        }.apply {
            setTextColor(context.getColor(R.color.card_background))
            background = BusinessVisualStyle.createClickableSurface(context, R.color.accent, 7)
            // Adding is disabled once a type holds 20 groups; the check counts all groups, not
            // just the filtered ones.
            isEnabled = count < 20
            alpha = if (isEnabled) 1f else 0.45f
        }, LayoutParams(-2, dp(38)))
    }

    private fun card(type: CustomerBusinessType, group: ManagedCustomerGroup?): LinearLayout = LinearLayout(context).apply {
        orientation = VERTICAL
        setPadding(dp(12), dp(10), dp(8), dp(10))
        background = BusinessVisualStyle.createSurface(context, if (group == null) R.color.delivery_page_background else R.color.card_background, 7, R.color.delivery_card_border)
        tag = "customer-routes-card-${type.name}-${group?.id ?: "ungrouped"}"
        val controls = LinearLayout(context).apply { gravity = Gravity.END }
        // Both callbacks skip a null group; the controls are only attached for real groups anyway.
        // Clearing search focus first closes editing before the dialog opens.
        controls.addView(compactAction("编辑", false, "customer-routes-edit-${type.name}-${group?.id}") { search.clearFocus(); group?.let { onRenameGroup(type, it) } })
        controls.addView(compactAction("删除", true, "customer-routes-delete-${type.name}-${group?.id}") { search.clearFocus(); group?.let { onDeleteGroup(type, it) } }, LayoutParams(-2, controls.dp(40)).apply { marginStart = controls.dp(6) })
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(LinearLayout(context).apply {
                orientation = VERTICAL
                addView(text(group?.name ?: "未分组", 16f, bold = true).apply { maxLines = 2 })
                addView(text(group?.description?.takeIf { it.isNotBlank() } ?: if (group == null) "系统分组" else "暂无分组说明", 12f, secondary = true).apply { maxLines = 2 }, params().apply { topMargin = dp(3) })
            }, LayoutParams(0, -2, 1f))
            // The count is looked up by the group id as a string; the ungrouped card uses the
            // null key. A missing entry shows 0.
            addView(text("${counts?.get(type)?.get(group?.let { it.id.toString() }) ?: 0} 位", 14f, secondary = true).apply {
                tag = "customer-routes-count-${type.name}-${group?.id ?: "ungrouped"}"
                setPadding(dp(5), 0, dp(8), 0)
            })
            // At normal font scale the controls sit inline to the right of the count.
            if (group != null && canManage && resources.configuration.fontScale <= 1.2f) addView(controls)
        }, params())
        // Large font scales move the actions below the title row.
        if (group != null && canManage && resources.configuration.fontScale > 1.2f) {
            addView(controls, params().apply { topMargin = dp(8) })
        }
    }

    private fun branch(child: View, last: Boolean): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.TOP
        // The connector column is 26dp wide and fills the row height.
        addView(CustomerRouteBranch(context, last), LayoutParams(dp(26), -1))
        addView(child, LayoutParams(0, -2, 1f).apply { topMargin = dp(8) })
    }

    // Gives the shared action style tighter padding and a 40dp height for use inside cards.
    private fun compactAction(label: String, destructive: Boolean, key: String, callback: () -> Unit): TextView = action(label, destructive, key, callback).apply {
        setPadding(dp(6), 0, dp(6), 0)
        layoutParams = LayoutParams(-2, dp(40))
    }

    private fun action(label: String, destructive: Boolean, key: String, callback: () -> Unit): TextView = text(label, 12f).apply {
        tag = key
        gravity = Gravity.CENTER
        val color = if (destructive) R.color.action_stop else R.color.accent
        setTextColor(context.getColor(color))
        setPadding(dp(10), 0, dp(10), 0)
        background = BusinessVisualStyle.createClickableSurface(context, R.color.card_background, 5, color)
        isFocusable = true
        setOnClickListener { callback() }
        // Used whenever the view is added without explicit params, as for the retry and edit
        // actions; addView with params overrides it.
        layoutParams = LayoutParams(-2, dp(38))
        contentDescription = label
    }

    private fun text(value: String, size: Float, secondary: Boolean = false, bold: Boolean = false) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(context.getColor(if (secondary) R.color.secondary_text else R.color.primary_text))
        // Keeps the current typeface family and only sets the bold style.
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    // Full width, wrap-content height, for stacked rows.
    private fun params() = LayoutParams(-1, -2)
}
