/*
 * A view factory bound to one Context that gives the business-history screens the same styling. It
 * builds containers (column, row, card), TextViews and a clickable action, and LinearLayout params
 * (full, weight). Colors are passed as resource ids and every size goes through dp.
 */
@file:JvmName("BusinessHistoryVisualsKt")

package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.zendalia.deviceinfo.R

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal class BusinessHistoryVisuals(private val context: Context) {
    fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    fun card() = column().apply {
        setPadding(dp(12), dp(12), dp(12), dp(12))
        background = BusinessVisualStyle.createSurface(
            context, R.color.card_background, 9, R.color.delivery_card_border,
        )
    }

    fun text(
        value: CharSequence,
        size: Float = 14f,
        bold: Boolean = false,
        color: Int = R.color.primary_text,
    ) = TextView(context).apply {
        // color is a color resource id resolved through getColor, not a packed color value.
        text = value; textSize = size; setTextColor(context.getColor(color))
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /**
     * A 48dp minimum height keeps the action large enough to tap. Clicks forward to click.
     */
    fun action(label: String, click: () -> Unit) = text(label, 14f, true, R.color.accent).apply {
        minHeight = dp(48); gravity = Gravity.CENTER; setPadding(dp(6), dp(6), dp(6), dp(6))
        background = context.resolveSelectableBackground(); isFocusable = true
        setOnClickListener { click() }
    }

    fun row() = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }

    fun divider() = View(context).apply {
        setBackgroundColor(context.getColor(R.color.delivery_card_border))
    }

    /**
     * top is in dp; for example, full(8) gives a converted 8dp top margin.
     */
    fun full(top: Int = 0) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = dp(top) }

    fun weight() = LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f,
    )

    /**
     * Rounds to the nearest pixel: at density 1.5, 7dp gives 10.5 + 0.5 = 11px.
     */
    fun dp(value: Int): Int = (
        value * context.resources.displayMetrics.density + 0.5f
    ).toInt()
}

/*
 * Formats an ISO-8601 instant in the business time zone.
 */
internal fun historyTime(
    value: String?,
    zone: String,
    date: String,
    full: Boolean = false,
): String {
    if (value == null) return "未记录"
    val time = Instant.parse(value).atZone(ZoneId.of(zone))
    // full always includes the year; otherwise the month and day are dropped when the local date
    // equals the business date.
    return time.format(DateTimeFormatter.ofPattern(if (full) {
        "yyyy-MM-dd HH:mm"
    } else if (time.toLocalDate() == LocalDate.parse(date)) "HH:mm" else "MM-dd HH:mm"))
}
