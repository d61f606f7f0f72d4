/*
 * Text and tappable labels of the customer pages, built in code. customerText is navy text at the
 * given size, optionally bold; customerAction is a bold, centred accent label on a light clickable
 * surface that runs its callback on every tap. Callers restyle both freely afterwards.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal fun customerText(context: Context, value: String, size: Float = 14f, bold: Boolean = false): TextView =
    TextView(context).apply {
        text = value
        textSize = size
        setTextColor(context.getColor(R.color.delivery_control_navy))
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

/** The same text for callers that use the context as receiver. */
@JvmName("customerTextOf")
internal fun Context.customerText(value: String, size: Float = 14f, bold: Boolean = false): TextView =
    customerText(this, value, size, bold)

internal fun customerAction(context: Context, label: String, click: () -> Unit): TextView =
    customerText(context, label, 14f, bold = true).apply {
        gravity = Gravity.CENTER
        minimumHeight = context.dp(44)
        setPadding(context.dp(10), context.dp(8), context.dp(10), context.dp(8))
        setTextColor(context.getColor(R.color.accent))
        background = BusinessVisualStyle.createClickableSurface(context, R.color.message_info_background, 8)
        setOnClickListener { click() }
    }
