/*
 * The row of shortcut buttons at the top of the customer page for store managers: add a customer,
 * risk warnings, route groups, and today's pending delivery and purchase lists. Each button stacks
 * its icon above its label; the two today-list buttons are enabled per business type the employee
 * can read, and a disabled button is dimmed and ignores taps.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal class CustomerQuickActionsView(
    context: Context,
    onAdd: () -> Unit,
    onRiskWarning: () -> Unit,
    onRouteGroups: () -> Unit,
    onTodayDelivery: () -> Unit,
    onTodayPurchase: () -> Unit
) : LinearLayout(context) {
    private val todayDelivery = action(
        context.getString(R.string.customer_directory_today_delivery), R.drawable.ic_delivery, "customer-quick-today-delivery", onTodayDelivery
    )
    private val todayPurchase = action(
        context.getString(R.string.customer_directory_today_purchase), R.drawable.ic_purchase, "customer-quick-today-purchase", onTodayPurchase
    )

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(context.dp(4), context.dp(6), context.dp(4), context.dp(6))
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 10, R.color.delivery_card_border)
        listOf(
            action(context.getString(R.string.customer_create_action), R.drawable.ic_action_add_customer, "customer-quick-add", onAdd),
            action("智能预警", R.drawable.ic_message_warning, "customer-quick-risk", onRiskWarning),
            action(context.getString(R.string.customer_group_management_title), R.drawable.ic_customer_shortcut_route, "customer-quick-groups", onRouteGroups),
            todayDelivery,
            todayPurchase
        ).forEach { addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) }
    }

    fun setTodayDeliveryEnabled(enabled: Boolean) = setEnabled(todayDelivery, enabled)

    fun setTodayPurchaseEnabled(enabled: Boolean) = setEnabled(todayPurchase, enabled)

    private fun setEnabled(button: TextView, enabled: Boolean) {
        button.isEnabled = enabled
        button.alpha = if (enabled) 1f else 0.42f
    }

    private fun action(label: String, icon: Int, key: String, click: () -> Unit): TextView =
        customerAction(context, label, click).apply {
            tag = key
            textSize = 12f
            maxLines = 1
            includeFontPadding = false
            setTextColor(context.getColor(R.color.delivery_control_navy))
            background = BusinessVisualStyle.createClickableSurface(context, R.color.card_background, 8)
            setPadding(context.dp(2), context.dp(6), context.dp(2), context.dp(6))
            compoundDrawablePadding = context.dp(4)
            setCompoundDrawablesRelative(null, context.customerBrowseIcon(icon, 22, R.color.accent), null, null)
        }
}
