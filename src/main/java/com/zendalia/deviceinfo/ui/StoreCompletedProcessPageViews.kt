/*
 * The two pages of today's completed processes: the list of finished delivery and purchase runs
 * (one card each with employee, time span, customers, boxes and money; a tap opens its ledger),
 * and one run's ledger (its summary, the delivery preparation history for a delivery run, then one
 * entry card per ledger entry). Times are shown in the business timezone.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StoreCompletedProcessLedgerData
import com.zendalia.deviceinfo.data.StoreCompletedProcessListData
import com.zendalia.deviceinfo.data.StoreCompletedProcessSummaryData
import com.zendalia.deviceinfo.data.StoreCompletedProcessType
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val COMPLETED_PROCESS_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA)

private fun completedProcessTime(epochMillis: Long?, zone: ZoneId): String =
    epochMillis?.let { Instant.ofEpochMilli(it).atZone(zone).format(COMPLETED_PROCESS_TIME) } ?: "--"

/** Summary card of one completed run; clickable when onClick is given. */
private fun completedProcessCard(
    context: Context,
    process: StoreCompletedProcessSummaryData,
    zone: ZoneId,
    onClick: (() -> Unit)?,
): LinearLayout = LinearLayout(context).apply {
    CompletedRecordVisuals.configureCard(this)
    val delivery = process.type == StoreCompletedProcessType.DELIVERY
    val accent = if (delivery) R.color.store_balance_shipment_accent else R.color.store_balance_income_accent
    val background = if (delivery) R.color.store_activity_delivery_background else R.color.store_activity_purchase_background
    addView(
        CompletedRecordVisuals.createHeader(
            context,
            if (delivery) R.drawable.ic_delivery else R.drawable.ic_purchase,
            accent,
            context.getString(
                R.string.store_activity_task_summary,
                process.assignedEmployeeName,
                context.getString(if (delivery) R.string.store_activity_delivery_task_type else R.string.store_activity_purchase_task_type)
            ),
            null,
            accent,
            background,
            "${completedProcessTime(process.startedAtEpochMillis, zone)} - ${completedProcessTime(process.completedAtEpochMillis, zone)}",
        )
    )
    addView(
        CompletedRecordVisuals.createFieldsRow(
            context,
            listOf(
                AlignedStatisticField(
                    if (delivery) R.string.store_completed_process_delivery_boxes else R.string.store_completed_process_purchase_boxes,
                    "${process.businessBoxCount} 箱",
                    R.color.delivery_customer_estimated_value
                ),
                AlignedStatisticField(R.string.store_daily_balance_income_amount_label, formatStoreDailyBalanceMoney(process.incomeAmount), R.color.store_balance_income_accent),
                AlignedStatisticField(R.string.store_daily_balance_expense_amount_label, formatStoreDailyBalanceMoney(process.expenseAmount), R.color.store_balance_expense_accent),
            )
        ),
        matchWidthWrapHeightParams().withTopMargin(dp(context, 8))
    )
    addView(
        TextView(context).apply {
            text = buildList {
                add("完成客户 ${process.completedCustomerCount} 位")
                add("账目 ${process.ledgerEntryCount} 条")
                if (process.initialEmptyBoxes != null) add("出车空箱 ${process.initialEmptyBoxes} 个")
                process.initialCashAmount?.let { add("出车现金 ${formatStoreDailyBalanceMoney(it)}") }
            }.joinToString(" · ")
            textSize = 11f
            setTextColor(context.getColor(R.color.secondary_text))
        },
        matchWidthWrapHeightParams().withTopMargin(dp(context, 6))
    )
    if (onClick != null) {
        foreground = context.resolveSelectableBackground()
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
    }
}

private fun completedProcessPage(context: Context, build: LinearLayout.() -> Unit): LinearLayout =
    LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(context, 10), dp(context, 6), dp(context, 10), dp(context, 96))
        build()
    }

internal class StoreCompletedProcessesPageView(
    context: Context,
    processList: StoreCompletedProcessListData,
    onProcessClick: (StoreCompletedProcessSummaryData) -> Unit,
) : ScrollView(context) {
    init {
        isFillViewport = true
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        addView(
            completedProcessPage(context) {
                addView(
                    TextView(context).apply {
                        text = "${processList.businessDate} · 共 ${processList.processes.size} 个已完成流程"
                        textSize = 12f
                        setTextColor(context.getColor(R.color.secondary_text))
                        setPadding(dp(4), dp(4), dp(4), 0)
                    }
                )
                if (processList.processes.isEmpty()) {
                    addView(
                        TextView(context).apply {
                            text = "今日暂无已完成流程"
                            textSize = 13f
                            gravity = Gravity.CENTER
                            setPadding(0, dp(28), 0, dp(28))
                            setTextColor(context.getColor(R.color.secondary_text))
                        },
                        matchWidthWrapHeightParams()
                    )
                }
                processList.processes.forEach { process ->
                    addView(completedProcessCard(context, process, processList.businessTimezone) { onProcessClick(process) })
                }
            }
        )
    }
}

internal class StoreCompletedProcessLedgerPageView(
    context: Context,
    ledger: StoreCompletedProcessLedgerData,
) : ScrollView(context) {
    init {
        isFillViewport = true
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        addView(
            completedProcessPage(context) {
                addView(completedProcessCard(context, ledger.process, ledger.businessTimezone, null))
                ledger.deliveryPreparation?.let { preparation ->
                    addView(
                        DeliveryPreparationHistoryView(context, preparation),
                        matchWidthWrapHeightParams().withTopMargin(dp(8))
                    )
                }
                addView(
                    TextView(context).apply {
                        text = "账目明细 · ${ledger.entries.size} 条"
                        textSize = 14f
                        setTypeface(typeface, Typeface.BOLD)
                        setTextColor(context.getColor(R.color.primary_text))
                        setPadding(dp(4), dp(12), dp(4), 0)
                    }
                )
                ledger.entries.forEach { entry ->
                    addView(StoreCompletedLedgerEntryCard(context, ledger, entry))
                }
            }
        )
    }
}
