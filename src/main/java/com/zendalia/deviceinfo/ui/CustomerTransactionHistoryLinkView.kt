/*
 * Builds a clickable, underlined, centred text link in the accent colour that calls onOpen when
 * tapped. The theme's selectable background gives it touch feedback.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Paint
import android.view.Gravity
import android.widget.TextView
import com.zendalia.deviceinfo.R

class CustomerTransactionHistoryLinkView(
    context: Context,
    onOpen: () -> Unit
) : TextView(context) {
    init {
        setText(R.string.customer_view_transaction_history)
        // Every instance gets the same fixed tag.
        tag = "customer-profile-history"
        textSize = 15f
        setTextColor(context.getColor(R.color.accent))
        // OR-ing keeps the existing paint flags and adds the underline.
        paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        gravity = Gravity.CENTER
        minimumHeight = dp(context, 48)
        setPadding(dp(context, 8), dp(context, 6), dp(context, 8), dp(context, 6))
        isFocusable = true
        // This reads the theme's selectable background drawable, then recycles the
        // styled-attributes array once it has been used.
        context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground)).run {
            background = getDrawable(0)
            recycle()
        }
        setOnClickListener { onOpen() }
    }
}
