/*
 * Shows one completed temporary-balance record as a card view. `bind` clears the card and builds
 * it in a fixed order: a header, a row with the purpose on the left and the amount on the right,
 * an optional remark, and the completion time. The record type supplies the label and the text and
 * background colors. These colors are shared by the status chip, the remark box and the amount
 * text, so all three stay consistent. An accessibility description is built from the same values
 * and leaves the remark out.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R

class PurchaseCompletedTemporaryBalanceItem(
    context: Context
) : LinearLayout(context) {
    init {
        CompletedRecordVisuals.configureCard(this)
    }

    fun bind(record: PurchaseCompletedTemporaryBalanceRecord) {
        // Clearing first keeps a rebound view from piling up old children.
        removeAllViews()

        addView(createHeader(record.type))
        addView(
            createPurposeAndAmount(record),
            matchWidthWrapHeightParams().withTopMargin(dp(6))
        )
        // A remark that is null, empty or only whitespace adds no view. In that case the time sits
        // 3 dp under the purpose row.
        record.remark?.takeIf { it.isNotBlank() }?.let { remark ->
            addView(
                CompletedRecordVisuals.createRemark(
                    context = context,
                    remark = remark,
                    textColor = record.type.textColorRes,
                    background = record.type.backgroundColorRes
                ),
                matchWidthWrapHeightParams().withTopMargin(dp(5))
            )
        }
        addView(
            CompletedRecordVisuals.createCompletedTime(
                context = context,
                completedAt = record.completedAt
            ),
            matchWidthWrapHeightParams().withTopMargin(dp(3))
        )

        contentDescription = createDescription(record)
    }

    /**
     * Unlike the replenishment card, the status colors here come from the record type. Only the
     * icon and its color are fixed.
     */
    private fun createHeader(type: CompletedBalanceType): LinearLayout =
        CompletedRecordVisuals.createHeader(
            context = context,
            actionIcon = R.drawable.ic_action_temporary_balance,
            iconColor = R.color.delivery_customer_empty_value,
            actionType = R.string.action_temporary_balance,
            statusText = type.labelRes,
            statusTextColor = type.textColorRes,
            statusBackground = type.backgroundColorRes
        )

    private fun createPurposeAndAmount(
        record: PurchaseCompletedTemporaryBalanceRecord
    ): LinearLayout =
        LinearLayout(context).apply {
            orientation = HORIZONTAL
            // Centering vertically lines up the two-line purpose column with the taller,
            // single-line amount.
            gravity = Gravity.CENTER_VERTICAL

            // Width 0 with weight 1 gives the purpose column whatever space the wrap-content
            // amount leaves. A long purpose therefore cannot push the amount out of the row.
            addView(
                LinearLayout(context).apply {
                    orientation = VERTICAL
                    addView(createSmallLabel(R.string.temporary_balance_purpose_label))
                    // The purpose text fills the column width and sits 2 dp below its small label.
                    addView(
                        CompletedRecordVisuals.createPrimaryText(
                            context = context,
                            text = record.purpose
                        ),
                        LinearLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT
                        ).withTopMargin(dp(2))
                    )
                },
                LayoutParams(
                    0,
                    LayoutParams.WRAP_CONTENT,
                    1f
                )
            )

            // The 10 dp start margin keeps the amount apart from the purpose column.
            addView(
                createAmount(record),
                LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
                ).withStartMargin(dp(10))
            )
        }

    /**
     * Builds the 11 sp secondary-colored caption placed above the purpose.
     */
    private fun createSmallLabel(@StringRes labelRes: Int): TextView =
        TextView(context).apply {
            setText(labelRes)
            textSize = 11f
            setTextColor(context.getColor(R.color.secondary_text))
        }

    private fun createAmount(
        record: PurchaseCompletedTemporaryBalanceRecord
    ): TextView =
        TextView(context).apply {
            text = context.getString(
                R.string.delivery_customer_debt_value,
                record.amount.toPurchaseMoneyText()
            )
            textSize = 18f
            // Limiting the amount to one line keeps the 18 sp bold figure from wrapping inside its
            // wrap-content slot.
            maxLines = 1
            // Passing the current typeface keeps its family and only adds bold.
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(record.type.textColorRes))
        }

    /**
     * The arguments are positional: type label, purpose, money text, time. The remark is never
     * part of the description.
     */
    private fun createDescription(
        record: PurchaseCompletedTemporaryBalanceRecord
    ): String =
        context.getString(
            R.string.completed_balance_description,
            context.getString(record.type.labelRes),
            record.purpose,
            record.amount.toPurchaseMoneyText(),
            record.completedAt
        )
}
