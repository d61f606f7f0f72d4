/*
 * Context extensions that build the text views used for pending assignments. One makes a plain,
 * vertically centred label, and the other builds a clickable action on top of that label with
 * accent colour, bold text and a minimum touch height.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal fun Context.pendingAssignmentText(
    value: String,
    size: Float = 15f,
    color: Int = R.color.primary_text,
    bold: Boolean = false
): TextView = TextView(this).apply {
    text = value
    textSize = size
    setTextColor(getColor(color))
    // Keeps the view's current typeface family and only adds bold.
    if (bold) setTypeface(typeface, Typeface.BOLD)
    gravity = Gravity.CENTER_VERTICAL
    includeFontPadding = false
}

internal fun Context.pendingAssignmentAction(
    label: String,
    onClick: () -> Unit
): TextView = pendingAssignmentText(
    value = label,
    size = 14f,
    color = R.color.accent,
    bold = true
).apply {
    gravity = Gravity.CENTER
    // 44dp keeps the action a usable touch target even when the label is short.
    minHeight = dp(44)
    setPadding(dp(8), 0, dp(8), 0)
    background = resolveBorderlessSelectableBackground(this@pendingAssignmentAction)
    isClickable = true
    isFocusable = true
    setOnClickListener { onClick() }
}
