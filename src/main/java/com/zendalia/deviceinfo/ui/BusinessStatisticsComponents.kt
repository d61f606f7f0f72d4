/*
 * Provides Context and View extensions that build the icon, large value, divider and click wiring
 * used on statistics cards. Each factory returns a new view that already carries LinearLayout
 * params, so callers can add it straight to a LinearLayout. The white and inverse flags switch to
 * alternate colors.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.text.LineBreaker
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import com.zendalia.deviceinfo.R

internal fun Context.statisticsIcon(
    resource: Int,
    white: Boolean = false,
    size: Int = 24
) =
    ImageView(this).apply {
        setImageResource(resource)
        // With white, the tint uses the card background color; otherwise it uses the action
        // background color. Either way it replaces the drawable's own colors.
        imageTintList =
            ColorStateList.valueOf(
                getColor(
                    if (white) R.color.card_background
                    else R.color.delivery_customer_action_background
                )
            )
        // Hidden from accessibility services, so the icon is not announced on its own.
        importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // A square with size on both sides, 24 by default.
        layoutParams =
            LinearLayout.LayoutParams(
                dp(
                    this,
                    size
                ),
                dp(
                    this,
                    size
                )
            )
    }

internal fun Context.statisticsValue(
    value: String,
    size: Int = 24,
    white: Boolean = false
) = TextView(this).apply {
    text = value
    // setTextSize with a float takes sp, so a size of 24 means 24sp.
    setTextSize(size.toFloat())
    setTypeface(typeface, Typeface.BOLD)
    setTextColor(
        getColor(
            if (white) R.color.card_background
            else R.color.primary_text
        )
    )
    gravity = Gravity.START or Gravity.CENTER_VERTICAL
    maxLines = 2
    breakStrategy =
        LineBreaker.BREAK_STRATEGY_SIMPLE
    // The floor is size plus 16, for example 40 for the default 24.
    minHeight = dp(this, size + 16)
    // Autosize runs from 10 up to size, so size must be above 10 or TextView rejects the range.
    // Within that range, the text shrinks to fit two lines.
    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
        this,
        10,
        size,
        1,
        TypedValue.COMPLEX_UNIT_SP
    )
    layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    )
}

internal fun Context.statisticsDivider(
    vertical: Boolean = false,
    inverse: Boolean = false
) =
    View(this).apply {
        // inverse swaps the border color resource for a fixed color literal.
        setBackgroundColor(
            if (inverse) 0x55FFFFFF
            else getColor(R.color.delivery_card_border)
        )
        layoutParams = if (vertical) LinearLayout.LayoutParams(
            dp(this, 1),
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        else LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(this, 1)
        )
    }

internal fun View.statisticsClick(
    label: String,
    action: () -> Unit
) {
    // Accessibility services read this label for the view.
    contentDescription = label
    setOnClickListener { action() }
    // Focusable lets keyboard and accessibility focus reach views that are not focusable by
    // default, such as a TextView.
    isFocusable = true
}
