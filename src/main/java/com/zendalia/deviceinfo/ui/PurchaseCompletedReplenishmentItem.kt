/*
 * Shows one completed replenishment adjustment as a card view. The card styling is applied once
 * when the view is built. Each `bind` call clears the children and builds them again from a
 * `PurchaseCompletedReplenishmentRecord`: a header, a row of three statistic fields, and the
 * completion time. The same record values also build a single accessibility description. Because
 * old children are removed first, one instance can be bound again and again, as with recycled list
 * rows.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.widget.LinearLayout
import com.zendalia.deviceinfo.R

class PurchaseCompletedReplenishmentItem(
    context: Context
) : LinearLayout(context) {
    init {
        // Card styling is set once here and not in `bind`, because `bind` only swaps the children
        // and this styling must survive every rebind.
        CompletedRecordVisuals.configureCard(this)
    }

    fun bind(record: PurchaseCompletedReplenishmentRecord) {
        // Without this clear, each rebind would add a second header, field row and time under the
        // old ones.
        removeAllViews()
        // Only the status label changes with the record. The icon, its color and the chip colors
        // are fixed, so INCREASE and DECREASE get the same chip styling.
        addView(
            CompletedRecordVisuals.createHeader(
                context = context,
                actionIcon = R.drawable.ic_action_replenishment_adjustment,
                iconColor = R.color.action_replenishment_adjustment,
                actionType = R.string.action_replenishment_adjustment,
                statusText = record.type.labelRes,
                statusTextColor = R.color.delivery_customer_estimated_value,
                statusBackground = R.color.delivery_remark_warning_background
            )
        )

        // The fields row sits 5 dp below the header, and the time sits 3 dp below the row.
        addView(
            CompletedRecordVisuals.createFieldsRow(
                context = context,
                fields = createFields(record)
            ),
            matchWidthWrapHeightParams().withTopMargin(dp(5))
        )
        addView(
            CompletedRecordVisuals.createCompletedTime(
                context = context,
                completedAt = record.completedAt
            ),
            matchWidthWrapHeightParams().withTopMargin(dp(3))
        )

        // One string covers the type label, both counts, the amount and the time, so the card can
        // be announced as a whole.
        contentDescription = createDescription(record)
    }

    /**
     * The list order sets the display order: boxes, empty boxes, amount. Counts go in as raw ints,
     * so `boxCount` 12 fills the format string as 12. The amount goes through
     * `toPurchaseMoneyText` before it is formatted.
     */
    private fun createFields(
        record: PurchaseCompletedReplenishmentRecord
    ): List<AlignedStatisticField> =
        listOf(
            AlignedStatisticField(
                labelRes = R.string.completed_replenishment_boxes,
                value = context.getString(
                    R.string.delivery_customer_estimated_boxes_value,
                    record.boxCount
                ),
                valueColorRes = R.color.delivery_customer_estimated_value
            ),
            AlignedStatisticField(
                labelRes = R.string.completed_replenishment_empty_boxes,
                value = context.getString(
                    R.string.delivery_customer_empty_boxes_value,
                    record.emptyBoxCount
                ),
                valueColorRes = R.color.delivery_customer_empty_value
            ),
            AlignedStatisticField(
                labelRes = R.string.temporary_balance_amount_label,
                value = context.getString(
                    R.string.delivery_customer_debt_value,
                    record.amount.toPurchaseMoneyText()
                ),
                valueColorRes = R.color.delivery_customer_debt_value
            )
        )

    /**
     * The arguments are positional: label string, box int, empty-box int, money text, time string.
     * The format resource must take them in this order and with these types, or formatting fails
     * or shows the wrong values.
     */
    private fun createDescription(
        record: PurchaseCompletedReplenishmentRecord
    ): String =
        context.getString(
            R.string.completed_replenishment_description,
            context.getString(record.type.labelRes),
            record.boxCount,
            record.emptyBoxCount,
            record.amount.toPurchaseMoneyText(),
            record.completedAt
        )
}
