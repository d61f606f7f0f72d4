/*
 * Builds a vertical card that shows one business statistics record, choosing its colours from the
 * record's category and expense flag. Construction does everything: the init block picks one of
 * three binders, and each binder adds child views once. The binders are a completed-delivery
 * layout, an older plain-text delivery layout and the general business layout. All three read the
 * same immutable record and timezone through shared helpers for the field grid, the historical
 * note, the source line, the payment label and the difference summary.
 */
package com.zendalia.deviceinfo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.BusinessStatisticsRecord
import java.math.BigDecimal

/**
 * The constructor takes a record and a timezone, so this view cannot be inflated from XML; the
 * lint rule for that is suppressed.
 */
@SuppressLint("ViewConstructor")
class BusinessStatisticsRecordCard(
    context: Context,
    private val record: BusinessStatisticsRecord,
    private val timezone: String,
    useCompletedDeliveryStyle: Boolean = false,
) : LinearLayout(context) {
    private val visuals = BusinessStatisticsCardVisuals
    /**
     * A record counts as an expense if either kind or paymentStatus is EXPENSE, so an OTHER record
     * with kind INCOME but paymentStatus EXPENSE is still styled and titled as an expense.
     */
    private val expense = record.kind == "EXPENSE" || record.paymentStatus == "EXPENSE"
    /**
     * PURCHASE always gets the income accent, whatever the expense flag; categories without their
     * own case fall back to the expense or income accent.
     */
    private val accentColor = when (record.category) {
        "RETAIL" -> R.color.store_balance_retail_accent
        "SHIPMENT" -> R.color.store_balance_shipment_accent
        "PURCHASE" -> R.color.store_balance_income_accent
        else -> if (expense) R.color.store_balance_expense_accent else R.color.store_balance_income_accent
    }
    /**
     * Unlike the accent, PURCHASE has no case here and falls through to the expense check, so an
     * expense purchase pairs the income accent with the expense background.
     */
    private val backgroundRes = when {
        record.category == "RETAIL" -> R.color.store_balance_retail_background
        record.category == "SHIPMENT" -> R.color.store_balance_shipment_background
        expense -> R.color.store_balance_expense_background
        else -> R.color.store_balance_income_background
    }

    init {
        // This is the default tag; bindCompletedDelivery later replaces it.
        tag = "statistics-record-${record.category}"
        when {
            // The completed-style check must come before the plain DELIVERY case, or that case
            // would catch every delivery record.
            record.category == "DELIVERY" && useCompletedDeliveryStyle -> bindCompletedDelivery()
            record.category == "DELIVERY" -> bindDelivery()
            else -> bindBusiness()
        }
    }

    private fun bindBusiness() {
        visuals.configure(this)
        // Categories without a fixed title fall back to businessStatisticsLabel; DEPOSIT titles
        // depend on kind alone, while OTHER titles depend on the combined expense flag.
        val title = when (record.category) {
            "DEPOSIT" -> if (record.kind == "INCOME") "押金实收" else "押金退款"
            "SHIPMENT" -> "直接出货"
            "RETAIL" -> "门店零售"
            "PURCHASE" -> "进货"
            "OTHER" -> if (expense) "临时支出" else "临时收入"
            else -> businessStatisticsLabel(record.category)
        }
        val icon = when (record.category) {
            "SHIPMENT" -> R.drawable.ic_delivery
            "RETAIL" -> R.drawable.ic_store
            "PURCHASE" -> R.drawable.ic_purchase
            else -> R.drawable.ic_action_store_balance
        }
        val status = when (record.paymentStatus) {
            "INCOME" -> "已收款"
            "EXPENSE" -> "已支付"
            else -> businessStatisticsLabel(record.paymentStatus)
        }
        addView(visuals.header(context, title, icon, accentColor, backgroundRes, status))
        // OTHER and DEPOSIT skip the field grid. They show the subject with a prefix, the amount
        // in large accent text and then the kind label.
        if (record.category in listOf("OTHER", "DEPOSIT")) {
            val primary = if (record.category == "OTHER") "用途" else "客户"
            addView(visuals.text(context, "$primary：${record.subject}", bold = true))
            addView(
                context.statisticsValue(statisticsMoney(record.amount), 24).apply {
                    setTextColor(context.getColor(accentColor))
                },
            )
            addView(visuals.text(context, businessStatisticsLabel(record.kind), secondary = true))
        } else {
            // The subject is left out when it equals the title, so the same text is not shown
            // twice.
            if (record.subject != title) {
                addView(visuals.text(context, record.subject, bold = true))
            }
            addView(visuals.fields(context, fields()))
        }
        addHistoricalNote()
        // The deposit quantity line appears only when at least one of the two box counts is
        // non-zero.
        if (record.category == "DEPOSIT" && (record.boxes != 0L || record.emptyBoxes != 0L)) {
            addView(
                visuals.text(
                    context,
                    "关联业务数量：整箱 ${record.boxes} 箱 · 空箱 ${record.emptyBoxes} 个",
                    secondary = true,
                ),
            )
        }
        addView(
            visuals.text(
                context,
                "支付方式：${paymentMethod()}  ·  操作人：${record.operatorName}",
                secondary = true,
            ),
        )
        addView(visuals.text(context, "时间：${statisticsTime(record.occurredAt, timezone)}", secondary = true))
        addView(visuals.text(context, sourceText(), secondary = true))
        // differenceText returns an empty string when there is nothing to report, so no note is
        // added in that case.
        differenceText().takeIf { it.isNotBlank() }?.let {
            addView(visuals.note(context, it, accentColor, backgroundRes))
        }
        record.remark.takeIf { it.isNotBlank() }?.let {
            addView(visuals.note(context, "备注：$it", accentColor, backgroundRes))
        }
    }

    /**
     * Builds the aligned rows for the grid. The amount row is always last, labelled by kind, and
     * coloured grey for deliveries and with the accent otherwise.
     */
    private fun fields(): List<AlignedStatisticField> {
        val amount = AlignedStatisticField(
            labelRes = when (record.kind) {
                "INCOME" -> R.string.statistics_record_income
                "EXPENSE" -> R.string.statistics_record_expense
                "PENDING_RECEIVABLE" -> R.string.statistics_record_receivable
                "PENDING_PAYABLE" -> R.string.statistics_record_payable
                "LEDGER_RECEIVABLE", "LEDGER_PAYABLE" -> R.string.statistics_record_ledger
                else -> R.string.store_completed_process_business_amount
            },
            value = statisticsMoney(record.amount),
            valueColorRes = if (record.category == "DELIVERY") R.color.delivery_non_action_statistic_value else accentColor,
        )
        // For deliveries, the box and empty-box rows reuse the amount row's grey colour, so all
        // three rows match.
        if (record.category == "DELIVERY") {
            return listOf(
                AlignedStatisticField(
                    R.string.delivery_payment_box_count,
                    "${record.boxes} 箱",
                    amount.valueColorRes,
                ),
                AlignedStatisticField(
                    R.string.completed_returned_empty_boxes,
                    "${record.emptyBoxes} 个",
                    amount.valueColorRes,
                ),
                amount,
            )
        }
        if (record.category == "RETAIL") {
            return listOf(
                AlignedStatisticField(
                    R.string.store_daily_balance_retail_quantity,
                    "${BigDecimal(record.kilograms).stripTrailingZeros().toPlainString()} 公斤",
                    R.color.delivery_control_navy,
                ),
                amount,
            )
        }
        // SHIPMENT and every other category land here; only PURCHASE gets its own box and
        // empty-box labels.
        return listOf(
            AlignedStatisticField(
                if (record.category == "PURCHASE") {
                    R.string.statistics_record_purchase_boxes
                } else {
                    R.string.store_daily_balance_shipment_quantity
                },
                "${record.boxes} 箱",
                R.color.delivery_control_navy,
            ),
            AlignedStatisticField(
                if (record.category == "PURCHASE") {
                    R.string.statistics_record_purchase_empty_boxes
                } else {
                    R.string.statistics_record_empty_boxes
                },
                "${record.emptyBoxes} 个",
                R.color.delivery_control_navy,
            ),
            amount,
        )
    }

    private fun bindCompletedDelivery() {
        visuals.configure(this)
        tag = "statistics-task-delivery-record"
        // The status text follows the record kind, and both ledger kinds share one label.
        val status = when (record.kind) {
            "INCOME" -> "已收款"
            "EXPENSE" -> "已付款"
            "PENDING_RECEIVABLE" -> "待收款"
            "PENDING_PAYABLE" -> "待付款"
            "LEDGER_RECEIVABLE", "LEDGER_PAYABLE" -> "已记账"
            else -> "已完成"
        }
        CompletedRecordVisuals.createHeader(
            context = context,
            iconResId = R.drawable.ic_delivery,
            iconTintResId = R.color.delivery_customer_action_background,
            title = record.subject,
            statusResId = null,
            statusColorResId = R.color.delivery_customer_empty_value,
            statusBackgroundResId = R.color.message_info_background,
            statusText = status,
        ).also { header ->
            (header.getChildAt(1) as TextView).apply {
                textSize = 16f
                // The customer delivery record does not truncate normal names.
                maxLines = Int.MAX_VALUE
                // Clearing ellipsize together with unlimited maxLines lets long subjects wrap
                // instead of being cut off.
                ellipsize = null
            }
        }.also(::addView)
        // The category is DELIVERY on this path, so fields() returns the box, empty-box and amount
        // rows.
        addView(visuals.fields(context, fields()))
        addHistoricalNote()
        addView(
            visuals.text(
                context,
                "收款方式：${paymentMethod()}  ·  ${businessStatisticsLabel(record.paymentStatus)}",
                secondary = true,
            ),
        )
        addView(
            visuals.text(
                context,
                "操作人：${record.operatorName}  ·  ${
                    statisticsTime(record.occurredAt, timezone, "yyyy-MM-dd HH:mm:ss")
                }",
                secondary = true,
            ),
        )
        addView(visuals.text(context, sourceText(), secondary = true))
        // These notes use fixed delivery colours rather than the category accent and background.
        differenceText().takeIf { it.isNotBlank() }?.let {
            addView(
                visuals.note(
                    context,
                    it,
                    R.color.delivery_customer_action_background,
                    R.color.delivery_remark_warning_background,
                ),
            )
        }
        record.remark.takeIf { it.isNotBlank() }?.let {
            addView(
                visuals.note(
                    context,
                    "备注：$it",
                    R.color.delivery_customer_action_background,
                    R.color.delivery_remark_warning_background,
                ),
            )
        }
    }

    private fun bindDelivery() {
        // This layout does not use visuals.configure. It copies orientation, layout params,
        // background and padding from a freshly built statistics card, so it looks like the older
        // plain cards.
        val template = context.statisticsCard()
        orientation = VERTICAL
        layoutParams = template.layoutParams
        background = template.background
        setPadding(template.paddingLeft, template.paddingTop, template.paddingRight, template.paddingBottom)

        addView(
            context.statisticsText(
                "${record.subject} · ${businessStatisticsLabel(record.category)}",
                bold = true,
                size = 16f,
            ),
        )
        addView(
            context.statisticsText(
                "${businessStatisticsLabel(record.kind)}  ${statisticsMoney(record.amount)} · ${businessStatisticsLabel(record.paymentStatus)}",
                bold = true,
            ),
        )
        // With legacy set, the historical note is plain emphasized text rather than a coloured
        // note block.
        addHistoricalNote(legacy = true)
        addView(
            context.statisticsText(
                "整箱 ${record.boxes} 箱 · 散货 ${record.kilograms} 公斤 · 空箱 ${record.emptyBoxes} 个" +
                    "\n操作人：${record.operatorName}" +
                    "\n时间：${statisticsTime(record.occurredAt, timezone)}" +
                    "\n支付方式：${paymentMethod()}",
            ),
        )
        addView(context.statisticsText(sourceText()))
        differenceText().takeIf { it.isNotBlank() }?.let { addView(context.statisticsText(it)) }
        if (record.remark.isNotBlank()) addView(context.statisticsText("备注：${record.remark}"))
    }

    private fun addHistoricalNote(legacy: Boolean = false) {
        // Non-historical records get no note. Historical INCOME or EXPENSE records get the
        // settlement wording, and every other historical kind gets the generic wording.
        if (!record.historical) return
        val note = if (record.kind in listOf("INCOME", "EXPENSE")) {
            "历史业务本次补收补付"
        } else {
            "历史营业业务"
        }
        addView(
            if (legacy) {
                context.statisticsText(note, bold = true)
            } else {
                visuals.note(context, note, accentColor, backgroundRes)
            },
        )
    }

    /**
     * A blank processKey means the record came from in-store business; otherwise the line shows
     * the process key and a label for the task status.
     */
    private fun sourceText(): String =
        if (record.processKey.isBlank()) {
            "来源：店内业务"
        } else {
            "来源进程：${record.processKey} · ${businessStatisticsLabel(record.taskStatus)}"
        }

    /**
     * OTHER is labelled here directly. CASH is remapped to the CASH_METHOD key before lookup, and
     * every other method is passed to businessStatisticsLabel unchanged.
     */
    private fun paymentMethod(): String =
        if (record.paymentMethod == "OTHER") {
            "其他方式"
        } else {
            businessStatisticsLabel(
                if (record.paymentMethod == "CASH") "CASH_METHOD" else record.paymentMethod,
            )
        }

    /**
     * Each section is added when its difference is non-zero or its remark is non-blank, so a zero
     * difference that has a remark still shows. For example, an empty-box difference of 2 with
     * LEDGER handling, no remark and a zero amount gives a heading line plus one row.
     */
    private fun differenceText(): String {
        val rows = mutableListOf<String>()
        if (record.emptyBoxDifference != 0L || record.emptyBoxRemark.isNotBlank()) {
            rows += "空箱差额 ${record.emptyBoxDifference} · ${handling(record.emptyBoxHandling)}"
            if (record.emptyBoxRemark.isNotBlank()) rows += record.emptyBoxRemark
        }
        // The amount difference is compared by signum, so "0.00" and "0" both count as zero.
        if (BigDecimal(record.amountDifference).signum() != 0 || record.amountRemark.isNotBlank()) {
            rows += "金额差额 ${statisticsMoney(record.amountDifference)} · ${handling(record.amountHandling)}"
            if (record.amountRemark.isNotBlank()) rows += record.amountRemark
        }
        // When there are no rows, takeIf yields null and orEmpty returns "", which callers treat
        // as "no note"; otherwise the rows follow a heading line.
        return rows.takeIf { it.isNotEmpty() }?.joinToString(separator = "\n", prefix = "差额处理\n").orEmpty()
    }

    /**
     * IGNORE and OTHER share one label. Unknown handling codes are shown as they are, and a blank
     * code shows the "not recorded" text.
     */
    private fun handling(value: String): String = when (value) {
        "LEDGER" -> "记入欠账"
        "RETURN_REFUND" -> "退货退款"
        "IGNORE", "OTHER" -> "不记欠帐"
        "BREAKAGE" -> "折损"
        else -> value.ifBlank { "未记录" }
    }

}
