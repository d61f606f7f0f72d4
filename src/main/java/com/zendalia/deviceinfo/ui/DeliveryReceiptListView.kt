/*
 * Builds a rounded card that lists trip receipts vertically, one row for each receipt, with 1dp
 * dividers between rows. Each row has a bold customer name followed by its payment parts, plus a
 * single-line collection time formatted in the given zone. All child views are created once, in
 * the constructor.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.EmployeeTripReceiptPayload
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

internal class DeliveryReceiptListView(
    context: Context,
    receipts: List<EmployeeTripReceiptPayload>,
    timezone: ZoneId,
) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        setPadding(dp(context, 10), dp(context, 4), dp(context, 10), dp(context, 4))
        background = BusinessVisualStyle.createSurface(
            context,
            R.color.delivery_page_background,
            12,
        )
        // The formatter carries the zone because an Instant has no zone of its own, and formatting
        // month or hour from it would fail without one.
        val formatter = DateTimeFormatter.ofPattern("MM-dd HH:mm", Locale.CHINA)
            .withZone(timezone)
        receipts.forEachIndexed { index, receipt ->
            if (index > 0) {
                addView(
                    View(context).apply {
                        setBackgroundColor(context.getColor(R.color.page_section_divider))
                    },
                    LayoutParams(LayoutParams.MATCH_PARENT, dp(context, 1)),
                )
            }
            val amountText = receipt.parts.joinToString(" + ") {
                // Each amount string is rounded half-up to two places and then loses a trailing
                // ".00". For example, "12.5" shows as "12.50", while "12.004" rounds to "12.00"
                // and shows as "12". A non-numeric amount makes BigDecimal throw.
                val amount = BigDecimal(it.amount)
                    .setScale(2, RoundingMode.HALF_UP)
                    .toPlainString()
                "${it.paymentMethodName}¥${amount.removeSuffix(".00")}"
            }
            // The span is exclusive at both ends, so the amounts appended after the name do not
            // inherit the bold style.
            val name = SpannableStringBuilder(receipt.customerName).apply {
                setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                append("  ").append(amountText)
            }
            addView(
                LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, dp(context, 7), 0, dp(context, 7))
                    // The name view has zero width and weight 1, so it fills the leftover space
                    // and pushes the time to the row's right edge.
                    addView(
                        TextView(context).apply {
                            text = name
                            textSize = 13f
                            setTextColor(context.getColor(R.color.primary_text))
                        },
                        LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
                    )
                    addView(
                        TextView(context).apply {
                            // collectedAt must be ISO-8601 instant text; any other value throws
                            // here and stops the whole view from being built.
                            text = formatter.format(Instant.parse(receipt.collectedAt))
                            textSize = 12f
                            setTextColor(context.getColor(R.color.secondary_text))
                            setSingleLine()
                        },
                        LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT,
                        ).apply { marginStart = dp(context, 6) },
                    )
                },
            )
        }
    }
}
