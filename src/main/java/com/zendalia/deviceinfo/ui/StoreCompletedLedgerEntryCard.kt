/*
 * Builds one card view for a single completed ledger entry. It stacks a header, a row of three
 * statistic fields, optional delivery-difference and remark blocks, and a trace row at the bottom.
 * The entry's type picks the visual style through StoreCompletedLedgerEntryStyle.from, and it also
 * picks the title, the fields and the status label. The entry's payment status chooses the header
 * badge. It also decides whether the trace row shows a ledger notice or the payment method,
 * settlement amount and operator. Every child view is built and added once, in the constructor,
 * and entry times are shown in the ledger's business timezone.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StoreCompletedLedgerEntryType
import com.zendalia.deviceinfo.data.StoreCompletedProcessLedgerData
import com.zendalia.deviceinfo.data.StoreCompletedProcessLedgerEntryData
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The ledger is read only for its businessTimezone in formatEntryTime; everything else on the card
 * comes from entry.
 */
internal class StoreCompletedLedgerEntryCard(
    context: Context,
    private val ledger: StoreCompletedProcessLedgerData,
    private val entry: StoreCompletedProcessLedgerEntryData
) : LinearLayout(context) {
    /**
     * Resolved once from the entry type and shared by the header, the remark block and the
     * INCOME/EXPENSE field colors, so one card uses a single accent and background.
     */
    private val style = StoreCompletedLedgerEntryStyle.from(entry.type)

    init {
        // Card-level setup runs before any child is added, and children are then added in the
        // order they appear on screen.
        CompletedRecordVisuals.configureCard(this)

        // statusResource returns null for a DELIVERY entry whose payment status is LEDGER, because
        // the trace row shows a recorded-on-ledger notice for that case instead.
        addView(
            CompletedRecordVisuals.createHeader(
                context = context,
                iconResId = style.iconRes,
                iconTintResId = style.accentColorRes,
                title = title(entry, context),
                statusResId = statusResource(entry),
                statusColorResId = style.accentColorRes,
                statusBackgroundResId = style.backgroundColorRes
            )
        )
        addView(
            CompletedRecordVisuals.createFieldsRow(context, fields(entry)),
            withTopMargin(matchWidthWrapHeightParams() as MarginLayoutParams, dp(8))
        )
        // Only deliveries pass box and amount differences and their handling choices; when the
        // helper returns null, the ?.let adds neither a view nor its top margin.
        if (entry.type == StoreCompletedLedgerEntryType.DELIVERY) {
            createDeliveryDifferenceDecisionView(
                context = context,
                emptyBoxDifference = entry.emptyBoxDifference,
                amountDifference = entry.amountDifference,
                emptyBoxHandling = entry.emptyBoxHandling,
                emptyBoxRemark = entry.emptyBoxRemark,
                amountHandling = entry.amountHandling,
                amountRemark = entry.amountRemark
            )?.let {
                addView(
                    it,
                    withTopMargin(matchWidthWrapHeightParams() as MarginLayoutParams, dp(7))
                )
            }
        }
        // A blank or whitespace-only remark adds no remark block.
        entry.remark.takeIf { it.isNotBlank() }?.let { remark ->
            addView(
                CompletedRecordVisuals.createRemark(
                    context,
                    context.getString(R.string.store_completed_process_remark, remark),
                    textColor = style.accentColorRes,
                    background = style.backgroundColorRes
                ),
                withTopMargin(matchWidthWrapHeightParams() as MarginLayoutParams, dp(7))
            )
        }
        // The trace row is always added last, below any optional blocks.
        addView(
            createTraceRow(),
            withTopMargin(matchWidthWrapHeightParams() as MarginLayoutParams, dp(8))
        )
    }

    /**
     * Every branch returns exactly three fields, so the fields row has the same shape for all
     * types; only labels, values and colors change.
     */
    private fun fields(entry: StoreCompletedProcessLedgerEntryData): List<AlignedStatisticField> =
        when (entry.type) {
            StoreCompletedLedgerEntryType.DELIVERY -> listOf(
                field(
                    labelResId = R.string.store_completed_process_delivery_boxes,
                    value = "${entry.primaryQuantity} 箱",
                    colorResId = R.color.delivery_customer_estimated_value
                ),
                field(
                    labelResId = R.string.store_completed_process_returned_boxes,
                    value = "${entry.secondaryQuantity} 个",
                    colorResId = R.color.delivery_customer_empty_value
                ),
                field(
                    labelResId = R.string.store_completed_process_business_amount,
                    value = formatStoreDailyBalanceMoney(entry.amount),
                    colorResId = R.color.delivery_customer_debt_value
                )
            )
            StoreCompletedLedgerEntryType.PURCHASE -> {
                // A PURCHASE entry must carry a unit price, and a null one throws
                // IllegalArgumentException while the card is being built. The price is shown as
                // formatted money followed by "/箱".
                val unitPrice = requireNotNull(entry.unitPrice)
                listOf(
                    field(
                        labelResId = R.string.store_completed_process_purchase_boxes,
                        value = "${entry.primaryQuantity} 箱",
                        colorResId = R.color.delivery_customer_estimated_value
                    ),
                    field(
                        labelResId = R.string.store_completed_process_unit_price,
                        value = "${formatStoreDailyBalanceMoney(unitPrice)}/箱",
                        colorResId = R.color.delivery_control_navy
                    ),
                    field(
                        labelResId = R.string.store_completed_process_business_amount,
                        value = formatStoreDailyBalanceMoney(entry.amount),
                        colorResId = R.color.delivery_customer_debt_value
                    )
                )
            }
            // INCOME and EXPENSE share one layout: a type label, the subject as purpose, and the
            // amount. Only the type text and amount label differ, and both type and amount take
            // the style's accent color.
            StoreCompletedLedgerEntryType.INCOME,
            StoreCompletedLedgerEntryType.EXPENSE -> {
                val typeText = context.getString(
                    if (entry.type == StoreCompletedLedgerEntryType.INCOME) {
                        R.string.store_daily_balance_type_income
                    } else {
                        R.string.store_daily_balance_type_expense
                    }
                )
                listOf(
                    field(R.string.store_daily_balance_record_type, typeText, style.accentColorRes),
                    field(R.string.store_daily_balance_purpose, entry.subject, R.color.delivery_control_navy),
                    field(
                        if (entry.type == StoreCompletedLedgerEntryType.INCOME) {
                            R.string.store_daily_balance_income_amount_label
                        } else {
                            R.string.store_daily_balance_expense_amount_label
                        },
                        formatStoreDailyBalanceMoney(entry.amount),
                        style.accentColorRes
                    )
                )
            }
        }

    private fun field(
        labelResId: Int,
        value: String,
        colorResId: Int
    ): AlignedStatisticField =
        AlignedStatisticField(labelResId, value, colorResId)

    /**
     * There are two layouts. A delivery recorded on the ledger gets a notice and a right-aligned
     * entry time. Every other entry gets a method-and-settlement line above an operator/time row.
     */
    private fun createTraceRow(): LinearLayout =
        LinearLayout(context).apply {
            orientation = VERTICAL
            if (
                entry.type == StoreCompletedLedgerEntryType.DELIVERY &&
                entry.paymentStatus == "LEDGER"
            ) {
                addView(
                    createDeliveryLedgerRecordedNoticeView(
                        context = context,
                        operatorName = entry.operatorName,
                        amount = entry.amount
                    )
                )
                addView(
                    createTraceText(
                        context.getString(
                            R.string.store_completed_process_entry_time,
                            formatEntryTime(entry.occurredAtEpochMillis)
                        ),
                        alignEnd = true
                    ),
                    withTopMargin(matchWidthWrapHeightParams() as MarginLayoutParams, dp(3))
                )
                // return@apply leaves only the apply block, so the method still returns this
                // layout, and the method, settlement and operator lines are skipped for ledger
                // deliveries.
                return@apply
            }
            // The method text, settlement label and formatted settlement amount are joined with "
            // · " into one single-line text.
            addView(
                createTraceText(
                    "${context.getString(
                        R.string.store_completed_process_method,
                        entry.paymentMethodName
                    )} · ${context.getString(R.string.store_completed_process_settlement_amount)} ${formatStoreDailyBalanceMoney(entry.settlementAmount)}"
                )
            )
            // Both children get width 0 with weight 1, so the operator and the end-aligned time
            // each take half of the row's width.
            val operatorTimeRow = LinearLayout(context).apply {
                orientation = HORIZONTAL
                addView(
                    createTraceText(
                        context.getString(
                            R.string.store_completed_process_entry_operator,
                            entry.operatorName
                        )
                    ),
                    LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
                addView(
                    createTraceText(
                        context.getString(
                            R.string.store_completed_process_entry_time,
                            formatEntryTime(entry.occurredAtEpochMillis)
                        ),
                        alignEnd = true
                    ),
                    LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
            }
            addView(
                operatorTimeRow,
                withTopMargin(matchWidthWrapHeightParams() as MarginLayoutParams, dp(3))
            )
        }

    private fun createTraceText(value: String, alignEnd: Boolean = false): TextView =
        TextView(context).apply {
            text = value
            textSize = 11f
            // With one line and END ellipsizing, a long operator name or method is cut with an
            // ellipsis rather than wrapping.
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            gravity = if (alignEnd) {
                Gravity.END
            } else {
                Gravity.START
            }
            setTextColor(context.getColor(R.color.secondary_text))
        }

    /**
     * DELIVERY and PURCHASE show the subject as-is, while INCOME and EXPENSE wrap it in a
     * type-specific title string.
     */
    private fun title(
        entry: StoreCompletedProcessLedgerEntryData,
        context: Context
    ): String =
        when (entry.type) {
            StoreCompletedLedgerEntryType.DELIVERY -> entry.subject
            StoreCompletedLedgerEntryType.PURCHASE -> entry.subject
            StoreCompletedLedgerEntryType.INCOME ->
                context.getString(R.string.store_completed_process_income_title, entry.subject)
            StoreCompletedLedgerEntryType.EXPENSE ->
                context.getString(R.string.store_completed_process_expense_title, entry.subject)
        }

    /**
     * Maps the string status to a label resource. SETTLED gives a purchase-specific label for
     * purchases and the received label for every other type. Any status not listed throws
     * IllegalStateException, so the card cannot be built for an unknown status.
     */
    private fun statusResource(entry: StoreCompletedProcessLedgerEntryData): Int? =
        when (entry.paymentStatus) {
            "NONE" -> R.string.purchase_completed_receipt_payment_none
            "LEDGER" ->
                if (entry.type == StoreCompletedLedgerEntryType.DELIVERY) {
                    // Null means the header has no status label for this case.
                    null
                } else {
                    R.string.purchase_completed_receipt_payment_ledger
                }
            "SETTLED" ->
                if (entry.type == StoreCompletedLedgerEntryType.PURCHASE) {
                    R.string.purchase_completed_receipt_payment_settled
                } else {
                    R.string.store_daily_balance_status_received
                }
            "PENDING" -> R.string.store_daily_balance_status_pending
            "RECORDED" -> R.string.store_daily_balance_status_recorded
            "PAID" -> R.string.store_daily_balance_status_paid
            else -> error("unsupported completed ledger payment status")
        }

    /**
     * The instant is placed in the ledger's business zone before formatting, so the shown time is
     * that zone's local time whatever the device zone is. For example, 0 millis in a UTC+8 zone
     * gives "01-01 08:00".
     */
    private fun formatEntryTime(epochMillis: Long): String =
        Instant.ofEpochMilli(epochMillis)
            .atZone(ledger.businessTimezone)
            .format(ENTRY_TIME_FORMATTER)

    private companion object {
        // 24-hour month-day hour:minute with no year, so entries from different years with the
        // same date and time format identically.
        private val ENTRY_TIME_FORMATTER =
            DateTimeFormatter.ofPattern("MM-dd HH:mm", Locale.CHINA)
    }
}
