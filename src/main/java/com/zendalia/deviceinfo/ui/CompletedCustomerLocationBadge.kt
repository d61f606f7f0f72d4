/*
 * Builds a small warning badge row with a location icon and a short label on a rounded, light
 * background. The missing flag picks either the no-location wording or the delivery-offset
 * wording, for both the visible label and the accessibility description. The key is stored as the
 * view's tag.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal fun completedCustomerLocationBadge(
    context: Context,
    missing: Boolean,
    key: String,
): View {
    // Converts dp to pixels, rounded to the nearest pixel.
    fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    // This single color tints both the icon and the label text, so they always match.
    val alertColor = Color.rgb(154, 70, 30)
    return LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        tag = key
        // The whole row carries the full explanation for screen readers.
        contentDescription = if (missing) {
            "无定位，客户当前未设置定位"
        } else {
            "记账偏移，送货记账位置距客户当时定位超过10米"
        }
        // Example: at density 2.0, 5dp becomes (10 + 0.5).toInt() = 10 px.
        setPadding(context.dp(5), context.dp(3), context.dp(5), context.dp(3))
        background = GradientDrawable().apply {
            setColor(Color.rgb(255, 240, 230))
            cornerRadius = context.dp(4).toFloat()
        }
        addView(
            ImageView(context).apply {
                setImageResource(R.drawable.ic_customer_location)
                imageTintList = ColorStateList.valueOf(alertColor)
                // The icon is skipped by accessibility because the row's description already
                // covers it.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LinearLayout.LayoutParams(context.dp(12), context.dp(12)),
        )
        addView(
            TextView(context).apply {
                text = if (missing) "无定位" else "记账偏移"
                textSize = 11f
                setTextColor(alertColor)
                // Removing font padding and setting a 15dp minimum height keeps the text compact
                // and centered beside the 12dp icon.
                includeFontPadding = false
                maxLines = 1
                minimumHeight = context.dp(15)
                gravity = Gravity.CENTER_VERTICAL
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = context.dp(3) },
        )
    }
}
