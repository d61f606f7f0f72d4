/*
 * Shows one completed replenishment adjustment of a delivery run as a card view, the delivery
 * twin of PurchaseCompletedReplenishmentItem: a header with the adjustment's direction, a row with
 * the carried goods, empty boxes and change after the adjustment, and the completion time. Each
 * bind clears the children and builds them again, so one instance can be bound again and again.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.widget.LinearLayout
import com.zendalia.deviceinfo.R

internal class CompletedReplenishmentItem(
    context: Context
) : LinearLayout(context) {
    init {
        CompletedRecordVisuals.configureCard(this)
    }

    fun bind(record: CompletedReplenishmentRecord) {
        removeAllViews()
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
        addView(
            CompletedRecordVisuals.createFieldsRow(
                context = context,
                fields = listOf(
                    AlignedStatisticField(
                        labelRes = R.string.completed_replenishment_boxes,
                        value = context.getString(
                            R.string.delivery_customer_estimated_boxes_value,
                            record.afterBoxCount
                        ),
                        valueColorRes = R.color.delivery_customer_estimated_value
                    ),
                    AlignedStatisticField(
                        labelRes = R.string.completed_replenishment_empty_boxes,
                        value = context.getString(
                            R.string.delivery_customer_empty_boxes_value,
                            record.afterEmptyBoxCount
                        ),
                        valueColorRes = R.color.delivery_customer_empty_value
                    ),
                    AlignedStatisticField(
                        labelRes = R.string.temporary_balance_amount_label,
                        value = context.getString(
                            R.string.delivery_customer_debt_value,
                            record.afterCashAmount.toMoneyText()
                        ),
                        valueColorRes = R.color.delivery_customer_debt_value
                    )
                )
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
        contentDescription = context.getString(
            R.string.completed_replenishment_description,
            context.getString(record.type.labelRes),
            record.afterBoxCount,
            record.afterEmptyBoxCount,
            record.afterCashAmount.toMoneyText(),
            record.completedAt
        )
    }
}
