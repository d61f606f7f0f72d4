/*
 * Today's fund transfers as a titled column of rows: time in the business zone, the source and
 * target buckets, the amount and the remark.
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
import com.zendalia.deviceinfo.data.StoreFundTransferHistory
import java.time.Instant
import java.time.format.DateTimeFormatter

internal fun createFundTransferHistoryView(context: Context, history: StoreFundTransferHistory): View {
    val timeFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(history.zone)
    fun text(value: String, size: Float, colorRes: Int = R.color.primary_text, bold: Boolean = false) =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(context.getColor(colorRes))
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }
    // A channel outside the four buckets is shown as sent.
    fun label(channel: String): String =
        FundCategory.entries.firstOrNull { it.name == channel }?.let { context.getString(it.labelRes) } ?: channel
    return LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(text(context.getString(R.string.fund_transfer_history), 16f, bold = true).apply {
            setPadding(context.dp(12), context.dp(12), context.dp(12), context.dp(4))
        })
        history.records.forEach { record ->
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(context.dp(12), context.dp(12), context.dp(12), context.dp(12))
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(text("${label(record.from)} → ${label(record.to)}", 15f, bold = true))
                    addView(text(
                        listOf(timeFormatter.format(Instant.parse(record.recordedAt)), record.remark)
                            .filter { it.isNotBlank() }
                            .joinToString("  "),
                        12f,
                        R.color.secondary_text
                    ))
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(text(context.getString(R.string.fund_transfer_balance_amount, record.amount), 16f, bold = true))
            })
        }
    }
}
