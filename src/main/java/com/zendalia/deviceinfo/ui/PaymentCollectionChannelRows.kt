/*
 * Builds one row for a store collection channel: an icon picked by channel type, a title that
 * takes the spare width, up and down move buttons, and then either an enable switch or a blank
 * view. The caller owns the order and the enabled state. The row only reports a direction of -1 or
 * 1 through onMove, and the switch state through onToggle. Each child gets a tag built from the
 * channel type so it can be found later.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StoreCollectionChannel
import com.zendalia.deviceinfo.data.storeCollectionChannelTitle

internal fun createCollectionChannelRow(
    context: Context,
    channel: StoreCollectionChannel,
    index: Int,
    editable: Boolean,
    itemCount: Int = 4,
    onMove: (direction: Int) -> Unit,
    onToggle: (Boolean) -> Unit,
    displayName: String = storeCollectionChannelTitle(channel.type),
    showToggle: Boolean = true,
): View {
    // Converts dp to pixels, rounded to the nearest pixel: at density 2.75, dp(12) is 12*2.75+0.5
    // = 33.5, which truncates to 33.
    fun dp(value: Int): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()

    val row = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(72)
        setPadding(dp(12), dp(8), dp(6), dp(8))
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 10, R.color.delivery_card_border)
        tag = "payment.channel.${channel.type}"
    }
    row.addView(ImageView(context).apply {
        // Type matching is exact and case-sensitive, and any unlisted type falls back to the
        // generic icon.
        setImageResource(when (channel.type) {
            "LEDGER" -> R.drawable.ic_collection_ledger
            "WECHAT" -> R.drawable.ic_collection_wechat
            "CASH" -> R.drawable.ic_collection_cash
            "COMBINED" -> R.drawable.ic_receivable_layout_grid
            "ALIPAY" -> R.drawable.ic_collection_alipay
            else -> R.drawable.ic_collection_other
        })
        // The title and the button descriptions already carry displayName, so the icon is skipped
        // by accessibility.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }, LinearLayout.LayoutParams(dp(24), dp(24)).apply { marginEnd = dp(10) })
    row.addView(TextView(context).apply {
        tag = "payment.channel.title.${channel.type}"
        text = displayName
        textSize = 16f
        setTextColor(context.getColor(R.color.primary_text))
        includeFontPadding = false
    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    listOf(-1 to "↑", 1 to "↓").forEach { (direction, label) ->
        row.addView(TextView(context).apply {
            text = label
            textSize = 20f
            gravity = Gravity.CENTER
            tag = "payment.channel.move.${channel.type}.$direction"
            contentDescription = (if (direction < 0) "上移" else "下移") + displayName
            // A move is allowed only when the row is editable and the target index stays in 0
            // until itemCount: with itemCount 4, index 0 disables up (-1) and index 3 disables
            // down (4).
            isEnabled = editable && index + direction in 0 until itemCount
            alpha = if (isEnabled) 1f else 0.3f
            setTextColor(context.getColor(R.color.accent))
            setOnClickListener { onMove(direction) }
        }, LinearLayout.LayoutParams(dp(36), dp(44)))
    }
    // CASH and LEDGER never get a switch, so onToggle never fires for them; when showToggle is
    // false, nothing follows the arrows.
    if (showToggle && channel.type in setOf("CASH", "LEDGER")) {
        // Empty spacer in place of the toggle for CASH and LEDGER
        row.addView(View(context), LinearLayout.LayoutParams(dp(54), dp(44)))
    } else if (showToggle) row.addView(Switch(context).apply {
        isChecked = channel.enabled
        isEnabled = editable
        contentDescription = "$displayName 开关"
        tag = "payment.channel.toggle.${channel.type}"
        setOnCheckedChangeListener { _, checked -> onToggle(checked) }
    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)).apply {
        marginStart = dp(4)
    })
    return row
}
