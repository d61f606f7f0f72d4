/*
 * Builds customer-list view pieces and helpers: a centered two-line refresh banner, a clock-time
 * stamp, mapping of local category ids to server group ids, and the select-all / clear-selection
 * toggle. The functions keep no state of their own. Each call creates or reconfigures views from
 * its arguments, so the selection renderer can be called again on the same TextView to switch
 * modes.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Context.createCustomerRefreshStateView(): LinearLayout {
    val container = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(this, 16), dp(this, 6), dp(this, 16), dp(this, 6))
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        clipChildren = true
    }
    // The title is added first and the time line second, so they are children 0 and 1 of the
    // returned container; neither gets any text here.
    val title = TextView(container.context).apply {
        gravity = Gravity.CENTER
        textSize = 14f
        setTextColor(context.getColor(R.color.delivery_control_navy))
        setTypeface(typeface, Typeface.BOLD)
    }
    container.addView(
        title,
        LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ),
    )
    val time = TextView(container.context).apply {
        gravity = Gravity.CENTER
        textSize = 12f
        setTextColor(context.getColor(R.color.secondary_text))
    }
    container.addView(
        time,
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(container, 2)
        },
    )
    return container
}

/**
 * A new formatter is created on every call, so no SimpleDateFormat instance is shared; the output
 * is 24-hour time such as 09:05:07.
 */
fun formatCurrentTime(): String = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())

/** 服务端分组 ID 形如 `<type>-group-N`；与客户类型不一致的值必须拒绝。 */
fun String.toServerGroupIdOrNull(type: CustomerBusinessType): String? {
    // These two ids return null instead of going through the prefix check.
    if (this == "ungrouped" || this == "all-customers") return null
    val prefix = "${type.name.lowercase()}-group-"
    require(startsWith(prefix)) { "客户分组与客户类型不一致" }
    // require throws IllegalArgumentException. With a type whose name is Shop, "shop-group-12"
    // yields "12", while "shop-group-0" or "shop-group-x" throws, because the suffix must be a
    // positive Long.
    return removePrefix(prefix).also { require(it.toLongOrNull()?.takeIf { id -> id > 0L } != null) }
}

/**
 * 未选择时提供“全选”，已有所选时直接把同一操作改为“取消选中(N)”。
 * 当列表没有可选客户且没有已选客户时按钮禁用。
 */
fun renderCustomerSelectionStatus(
    context: Context,
    selectedCountView: TextView,
    selectedCount: Int,
    customerCount: Int,
    onClearSelection: () -> Unit,
    onSelectAll: () -> Unit,
) {
    // Example: 3 selected gives the clear label with 3 and onClearSelection; 0 selected out of 10
    // gives select-all; 0 out of 0 disables the view.
    val hasSelection = selectedCount > 0
    val canSelectAll = !hasSelection && customerCount > 0
    val enabled = hasSelection || canSelectAll
    val action = if (hasSelection) onClearSelection else onSelectAll
    selectedCountView.text = if (hasSelection) {
        context.getString(R.string.customer_cancel_selected_count, selectedCount)
    } else {
        context.getString(R.string.customer_select_all)
    }
    selectedCountView.contentDescription = selectedCountView.text
    selectedCountView.setOnClickListener(if (enabled) View.OnClickListener { action() } else null)
    // This must follow setOnClickListener, which makes the view clickable again even when it is
    // passed a null listener.
    selectedCountView.isClickable = enabled
    selectedCountView.isFocusable = enabled
    selectedCountView.isEnabled = enabled
    selectedCountView.alpha = if (!hasSelection && customerCount == 0) 0.45f else 1f
    selectedCountView.background = if (canSelectAll) {
        BusinessVisualStyle.createClickableSurface(
            context,
            R.color.message_info_background,
            5,
            R.color.accent,
        )
    } else {
        null
    }
    // Padding is set last because assigning a background drawable can replace the view's padding.
    selectedCountView.setPadding(dp(context, 7), dp(context, 5), dp(context, 7), dp(context, 5))
}
