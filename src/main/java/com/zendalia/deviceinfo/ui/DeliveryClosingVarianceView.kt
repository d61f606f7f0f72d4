/*
 * Builds a vertical panel of closing variances: a header with the total count, then a collapsible
 * section for LEDGER-handled records and another for all other records. Each section shows
 * increase and decrease totals and a list of customers. Records are split by
 * DeliveryClosingVarianceSummary.from and totalled with handoverVarianceTotals, and every widget
 * comes from one DeliveryHandoverUi helper. When no record has a nonzero difference, only a single
 * message is shown.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.DeliveryClosingCustomerData
import java.math.BigDecimal

internal class DeliveryClosingVarianceView(
    context: Context,
    records: List<DeliveryClosingCustomerData>
) : LinearLayout(context) {
    /**
     * This is declared above init so that it is already set when init, and the helpers init calls,
     * use it.
     */
    private val ui = DeliveryHandoverUi(context)

    init {
        orientation = VERTICAL
        tag = "delivery.handover.variance"
        val summary = DeliveryClosingVarianceSummary.from(records)
        // With no variance, no header or sections are added.
        if (summary.count == 0) {
            addView(
                ui.text(context.getString(R.string.delivery_handover_no_variance), 12f),
                ui.full()
            )
        } else {
            addView(ui.row().apply {
                // Zero width with weight 1 lets the title fill the remaining space and pushes the
                // count to the end of the row.
                addView(ui.text(context.getString(R.string.delivery_handover_variance_title), 12f, true, R.color.primary_text), LayoutParams(0, -2, 1f))
                addView(ui.text(context.getString(R.string.delivery_handover_record_count, summary.count), 11f))
            }, ui.full())
            // A section is added only when its list is non-empty, and the scope note follows only the
            // unbooked section.
            if (summary.booked.isNotEmpty()) addView(state(booked = true, summary.booked), ui.full(9))
            if (summary.unbooked.isNotEmpty()) {
                addView(state(booked = false, summary.unbooked), ui.full(9))
                addView(ui.text(context.getString(R.string.delivery_handover_unbooked_scope), 11f), ui.full(8))
            }
        }
    }

    /**
     * Builds one section: a summary row with an icon, label, record count and totals, plus a
     * details column with one entry per record. Both are wrapped in
     * DeliveryHandoverDisclosureView, and the tone string and background depend on booked.
     */
    private fun state(booked: Boolean, records: List<DeliveryClosingCustomerData>): View {
        val label = context.getString(if (booked) R.string.delivery_handover_booked else R.string.delivery_handover_unbooked)
        val tone = if (booked) "booked" else "unbooked"
        val stateColor = if (booked) R.color.accent else R.color.delivery_completion_warning
        val stateBackground = if (booked) R.color.delivery_remark_info_background else R.color.delivery_remark_warning_background
        val summary = ui.row().apply {
            minimumHeight = ui.dp(78)
            setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12))
            addView(ui.icon(if (booked) R.drawable.ic_collection_ledger else R.drawable.ic_purchase_receipt_detail, stateColor, R.color.card_background), LayoutParams(ui.dp(33), ui.dp(33)))
            addView(ui.column().apply {
                addView(ui.text(label, 14f, true, R.color.primary_text))
                addView(ui.text(context.getString(R.string.delivery_handover_difference_count, records.size), 11f), ui.full(4))
            }, LayoutParams(0, -2, 1f).apply { marginStart = ui.dp(9); marginEnd = ui.dp(7) })
            // The totals cover only this section's records; for example, changes of +5 and −2 give
            // an increase of 5 and a decrease of 2.
            val (increase, decrease) = records.handoverVarianceTotals()
            addView(ui.column().apply {
                // A side whose total is zero gets no line, so a section with only increases shows
                // only the increase.
                if (increase > BigDecimal.ZERO) addView(amountLine(R.string.delivery_handover_increase, increase))
                if (decrease > BigDecimal.ZERO) addView(amountLine(R.string.delivery_handover_decrease, decrease))
            })
        }
        val details = ui.column().apply {
            setPadding(ui.dp(12), 0, ui.dp(12), ui.dp(3))
            records.forEach { addView(record(it), ui.full()) }
        }
        return DeliveryHandoverDisclosureView(context, tone, label, summary, details)
            .apply { background = BusinessVisualStyle.createSurface(context, stateBackground, 11) }
    }

    private fun amountLine(labelRes: Int, amount: BigDecimal): View =
        ui.row().apply {
            gravity = Gravity.CENTER_VERTICAL or Gravity.END
            addView(ui.text(context.getString(labelRes), 11f))
            addView(ui.text(ui.money(amount), 16f, true, R.color.primary_text), LayoutParams(-2, -2).apply { marginStart = ui.dp(6) })
        }

    private fun record(record: DeliveryClosingCustomerData): View = ui.column().apply {
        tag = "delivery.handover.variance.record.${record.taskKey}"
        addView(ui.line(), ui.full())
        // An unrecognised handling code falls back to the unknown label instead of failing.
        val handling = context.getString(when (record.amountHandling) {
            "LEDGER" -> R.string.delivery_handover_handling_ledger
            "RETURN_REFUND" -> R.string.delivery_handover_handling_refund
            "OTHER" -> R.string.delivery_handover_handling_other
            "BREAKAGE" -> R.string.delivery_handover_handling_breakage
            else -> R.string.delivery_handover_handling_unknown
        })
        val change = record.handoverAmountChange()
        // The change is never zero here because the summary drops zero differences, so the minus
        // branch covers only negatives; a difference of 4 gives a change of −4 and is shown as −4.
        val sign = if (change.signum() > 0) "+" else "−"
        val amount = "${sign}${ui.money(change.abs())}"
        addView(ui.row().apply {
            tag = "delivery.handover.variance.line.${record.taskKey}"
            setPadding(0, ui.dp(9), 0, ui.dp(9))
            // The spoken description joins name, handling and signed amount with full-width
            // commas, matching the visible line.
            contentDescription = "${record.customerName}，$handling，$amount"
            addView(ui.text(record.customerName, 12f, colorRes = R.color.primary_text).apply {
                setSingleLine(true); ellipsize = TextUtils.TruncateAt.END
            }, LayoutParams(0, -2, 1f))
            addView(ui.text(handling, 11f).apply { setSingleLine(true) }, LayoutParams(-2, -2).apply { marginStart = ui.dp(8) })
            addView(ui.text(amount, 14f, true, R.color.primary_text).apply { setSingleLine(true) }, LayoutParams(-2, -2).apply { marginStart = ui.dp(8) })
        }, ui.full())
        // The remark merges the three remark fields, and a blank result adds no remark line.
        val remark = sharedDeliveryDifferenceRemark(
            record.emptyBoxRemark,
            record.amountRemark,
            record.completionRemark
        )
        if (remark.isNotBlank()) {
            addView(ui.text(context.getString(R.string.delivery_handover_remark, remark), 12f).apply {
                tag = "delivery.handover.variance.remark.${record.taskKey}"
                setPadding(0, 0, 0, ui.dp(9))
            }, ui.full())
        }
    }
}
