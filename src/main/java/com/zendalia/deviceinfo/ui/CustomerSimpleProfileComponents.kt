/*
 * Builds the views of a customer profile form in code: styled text, tappable action labels, titled
 * cards and labeled fields. Every builder starts from simpleCustomerText, and a field built here
 * can be passed straight into a card's list.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

/** 不依赖具体页面状态的轻量 UI helper。 */
internal fun Context.simpleCustomerText(value: String, size: Float = 14f, bold: Boolean = false): TextView = TextView(this).apply {
    text = value
    textSize = size
    setTextColor(getColor(R.color.delivery_control_navy))
    // Passing the current typeface keeps its family and only adds bold.
    if (bold) setTypeface(typeface, Typeface.BOLD)
}

internal fun Context.simpleCustomerAction(label: String, primary: Boolean = false): TextView = simpleCustomerText(
    label,
    14f,
    true,
).apply {
    minimumHeight = dp(44)
    gravity = Gravity.CENTER
    setPadding(dp(10), dp(10), dp(10), dp(10))
    // This color replaces the navy set by simpleCustomerText: a primary action shows
    // card-background text on an accent surface, and any other shows accent text.
    setTextColor(getColor(if (primary) R.color.card_background else R.color.accent))
    background = BusinessVisualStyle.createClickableSurface(this@simpleCustomerAction, if (primary) R.color.accent else R.color.message_info_background, 8)
    // The action takes taps and focus, but the caller still has to attach the click listener.
    isClickable = true
    isFocusable = true
}

internal fun Context.simpleCustomerCard(title: String, fields: List<View>): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dp(16), dp(14), dp(16), dp(16))
    background = BusinessVisualStyle.createSurface(this@simpleCustomerCard, R.color.card_background, 12)
    addView(simpleCustomerText(title, 16f, true))
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Every field, the first included, gets a top
    // margin that separates it from what sits above. An empty list leaves only the title.
    fields.forEach { addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) }) }
}

internal fun Context.simpleCustomerField(label: String, input: View, hint: String? = null): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    addView(simpleCustomerText(label, 13f, true))
    addView(input, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
    // A null hint adds no third line.
    hint?.let { addView(simpleCustomerText(it, 12f).apply { setTextColor(getColor(R.color.secondary_text)); setPadding(0, dp(5), 0, 0) }) }
}
