/*
 * Shows one completed delivery record, as a customer's history lists it: a header with the
 * customer and the payment state, a row with delivered boxes, returned empty boxes and the
 * received amount, and the completion time. Expanded, it also shows the payment method, the
 * deposit note, the box and amount difference decisions and the completion remark. With
 * useParentBackground the rows sit on the parent's surface instead of a card of their own. Each
 * bind clears the children and builds them again.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.widget.LinearLayout
import com.zendalia.deviceinfo.R

internal class CompletedDeliveryRecordItem(
    context: Context
) : LinearLayout(context) {
    fun bind(record: CompletedDeliveryRecord, expanded: Boolean = false, useParentBackground: Boolean = false) {
        removeAllViews()
        if (useParentBackground) {
            orientation = VERTICAL
            background = null
            setPadding(0, dp(4), 0, dp(4))
        } else {
            CompletedRecordVisuals.configureCard(this)
        }
        tag = "completed.delivery.${record.recordId}"
        val (statusInk, statusSurface) = when (record.paymentStatus) {
            "SETTLED" -> R.color.completed_collection_received to R.color.completed_collection_received_background
            "LEDGER" -> R.color.completed_collection_employee to R.color.completed_collection_employee_background
            else -> R.color.completed_collection_unpaid to R.color.completed_collection_unpaid_background
        }
        addView(
            CompletedRecordVisuals.createHeader(
                context = context,
                iconResId = R.drawable.ic_completed_detail_truck,
                iconTintResId = R.color.accent,
                title = record.customerName,
                statusResId = null,
                statusColorResId = statusInk,
                statusBackgroundResId = statusSurface,
                statusText = statusText(record)
            )
        )
        addView(
            CompletedRecordVisuals.createFieldsRow(
                context = context,
                fields = listOf(
                    AlignedStatisticField(
                        labelRes = R.string.delivery_customer_history_delivered_boxes,
                        value = context.getString(R.string.delivery_customer_history_boxes_value, record.deliveredBoxes.toString()),
                        valueColorRes = R.color.delivery_customer_estimated_value
                    ),
                    AlignedStatisticField(
                        labelRes = R.string.delivery_customer_history_returned_boxes,
                        value = context.getString(R.string.delivery_customer_history_boxes_value, record.returnedEmptyBoxes.toString()),
                        valueColorRes = R.color.delivery_customer_empty_value
                    ),
                    AlignedStatisticField(
                        labelRes = R.string.delivery_customer_history_receivable,
                        value = context.getString(R.string.delivery_customer_history_money_value, record.receivedAmount.toMoneyText()),
                        valueColorRes = R.color.delivery_customer_debt_value
                    )
                )
            ),
            matchWidthWrapHeightParams().withTopMargin(dp(5))
        )
        if (expanded) {
            val method = record.collectionMethodName.ifBlank { record.paymentMethod }.ifBlank {
                context.getString(R.string.delivery_customer_detail_unset)
            }
            addView(
                CompletedRecordVisuals.createPrimaryText(
                    context,
                    context.getString(
                        R.string.delivery_customer_history_inline_value,
                        context.getString(R.string.delivery_customer_history_payment_method),
                        method
                    )
                ).apply { textSize = 13f },
                matchWidthWrapHeightParams().withTopMargin(dp(5))
            )
            val deposit = deliveryDepositDescription(
                deposit = record.depositAmount ?: record.collectionDepositAmount,
                deduction = record.depositDeductionAmount,
                status = record.paymentStatus
            )
            if (deposit.isNotEmpty()) {
                addView(
                    CompletedRecordVisuals.createRemark(context, deposit, R.color.secondary_text, R.color.completed_collection_unknown_background),
                    matchWidthWrapHeightParams().withTopMargin(dp(5))
                )
            }
            createDeliveryDifferenceDecisionView(
                context = context,
                emptyBoxDifference = record.emptyBoxDifference,
                amountDifference = record.amountDifference,
                emptyBoxHandling = record.emptyBoxHandling,
                emptyBoxRemark = record.emptyBoxRemark,
                amountHandling = record.amountHandling,
                amountRemark = record.amountRemark
            )?.let { addView(it, matchWidthWrapHeightParams().withTopMargin(dp(5))) }
            if (record.completionRemark.isNotBlank()) {
                addView(
                    CompletedRecordVisuals.createRemark(context, record.completionRemark, R.color.message_warning, R.color.message_warning_background),
                    matchWidthWrapHeightParams().withTopMargin(dp(5))
                )
            }
        }
        addView(
            CompletedRecordVisuals.createCompletedTime(context, record.completedAt),
            matchWidthWrapHeightParams().withTopMargin(dp(3))
        )
        contentDescription = "${record.customerName} ${statusText(record)} ${record.completedAt}"
    }

    private fun statusText(record: CompletedDeliveryRecord): String = when (record.paymentStatus) {
        "SETTLED" -> "已收款"
        "LEDGER" -> "已挂账 ${record.settlementOperatorName}".trim()
        else -> "待收款"
    }
}
