/*
 * The payment part of one delivery history card, built from a DeliveryHistoryPaymentSummary. The
 * toggle names the summary's overall payment state in that state's colours and sits in the card
 * header; the detail lists one row per collection entry (status and method, amount, deduction and
 * the parts of a combined payment) and is appended at the bottom of the card. The detail starts
 * hidden and the toggle shows or hides it; with no entries the toggle only shows the state.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.zendalia.deviceinfo.R

import java.math.BigDecimal

internal class DeliveryHistoryPaymentViews(
    private val context: Context,
    private val summary: DeliveryHistoryPaymentSummary
) {
    val detail: LinearLayout = LinearLayout(context).apply {
        tag = "history.payment.detail"
        orientation = LinearLayout.VERTICAL
        visibility = View.GONE
        setPadding(context.dp(10), context.dp(6), context.dp(10), context.dp(6))
        background = BusinessVisualStyle.createSurface(context, R.color.completed_collection_unknown_background, 6)
        summary.entries.forEach { entry -> addView(createEntry(entry), matchWidthWrapHeightParams()) }
    }

    val toggle: TextView = TextView(context).apply {
        tag = "history.payment.toggle"
        val (ink, surface) = stateColors(summary.state)
        text = stateLabel(summary.state)
        textSize = 12f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(ink))
        setPadding(context.dp(9), context.dp(3), context.dp(9), context.dp(3))
        background = BusinessVisualStyle.createSurface(context, surface, 11)
        // Only a summary with entries has a detail to open.
        if (summary.entries.isNotEmpty()) {
            setOnClickListener {
                val open = detail.visibility != View.VISIBLE
                detail.visibility = if (open) View.VISIBLE else View.GONE
                text = if (open) "${stateLabel(summary.state)} ▴" else stateLabel(summary.state)
            }
        }
    }

    private fun createEntry(entry: DeliveryHistoryPaymentEntry): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, context.dp(4), 0, context.dp(4))
            val title = listOf(entryStatusLabel(entry.status), entry.methodName).filter { it.isNotBlank() }.joinToString(" · ")
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(line(title, 13f, R.color.primary_text), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    addView(
                        line("¥${entry.amount.toMoneyText()}", 13f, stateColors(entryState(entry.status)).first).apply {
                            setTypeface(typeface, Typeface.BOLD)
                        }
                    )
                },
                matchWidthWrapHeightParams()
            )
            if (entry.deducted > BigDecimal.ZERO) {
                addView(line("抵扣 ¥${entry.deducted.toMoneyText()}", 12f, R.color.secondary_text), matchWidthWrapHeightParams())
            }
            // A combined payment lists each method's share under the entry.
            entry.parts.forEach { (method, amount) ->
                addView(line("${method.ifBlank { "其他" }} ¥${amount.toMoneyText()}", 12f, R.color.secondary_text), matchWidthWrapHeightParams())
            }
        }

    private fun line(value: String, size: Float, ink: Int): TextView = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(context.getColor(ink))
    }

    private fun entryStatusLabel(status: String): String = when (status) {
        "SETTLED" -> "实收"
        "PENDING" -> "待收"
        "LEDGER" -> "挂账"
        else -> status
    }

    private fun entryState(status: String): DeliveryHistoryPaymentState = when (status) {
        "SETTLED" -> DeliveryHistoryPaymentState.SETTLED
        "PENDING" -> DeliveryHistoryPaymentState.PENDING
        "LEDGER" -> DeliveryHistoryPaymentState.LEDGER
        else -> DeliveryHistoryPaymentState.NONE
    }

    private fun stateLabel(state: DeliveryHistoryPaymentState): String = when (state) {
        DeliveryHistoryPaymentState.PENDING -> "待收款"
        DeliveryHistoryPaymentState.PARTIAL_UNPAID -> "部分待收"
        DeliveryHistoryPaymentState.PARTIAL_LEDGER -> "部分挂账"
        DeliveryHistoryPaymentState.SETTLED -> "已收款"
        DeliveryHistoryPaymentState.LEDGER -> "已挂账"
        DeliveryHistoryPaymentState.PARTIAL_RECEIVED -> "部分实收"
        DeliveryHistoryPaymentState.DEDUCTED -> "已抵扣"
        DeliveryHistoryPaymentState.NONE -> "无收款"
    }

    private fun stateColors(state: DeliveryHistoryPaymentState): Pair<Int, Int> = when (state) {
        DeliveryHistoryPaymentState.PENDING,
        DeliveryHistoryPaymentState.PARTIAL_UNPAID ->
            R.color.completed_collection_unpaid to R.color.completed_collection_unpaid_background
        DeliveryHistoryPaymentState.LEDGER,
        DeliveryHistoryPaymentState.PARTIAL_LEDGER ->
            R.color.completed_collection_employee to R.color.history_payment_ledger_background
        DeliveryHistoryPaymentState.SETTLED,
        DeliveryHistoryPaymentState.PARTIAL_RECEIVED,
        DeliveryHistoryPaymentState.DEDUCTED ->
            R.color.completed_collection_received to R.color.completed_collection_received_background
        DeliveryHistoryPaymentState.NONE ->
            R.color.completed_collection_muted to R.color.completed_collection_unknown_background
    }
}
