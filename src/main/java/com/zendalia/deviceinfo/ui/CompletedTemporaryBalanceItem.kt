/*
 * Builds the card or inline row that displays one completed temporary income or expense record.
 * The surface style is fixed when the view is created. Each call to bind then rebuilds all
 * children from a record: a title-and-time row, a purpose-and-amount row and a remark line, each
 * built fresh by a private helper. The record type's textColorRes colors both the title and the
 * amount, and the same fields are joined into one contentDescription.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal class CompletedTemporaryBalanceItem(
    context: Context,
    useCardSurface: Boolean = true
) : LinearLayout(context) {

    /**
     * Card mode leaves styling to CompletedRecordVisuals.configureCard, while inline mode sets
     * vertical orientation itself with 9dp top and bottom padding and no side padding.
     */
    init {
        if (useCardSurface) {
            CompletedRecordVisuals.configureCard(this)
        } else {
            orientation = VERTICAL
            setPadding(
                0,
                dp(INLINE_VERTICAL_PADDING_DP),
                0,
                dp(INLINE_VERTICAL_PADDING_DP)
            )
        }
    }

    fun bind(record: CompletedTemporaryBalanceRecord) {
        // Clearing first lets the same item be bound again without a second set of rows stacking
        // up.
        removeAllViews()

        addView(createTitleAndTime(record))
        // Both lower rows sit 7dp below the row above them.
        addView(
            createPurposeAndAmount(record),
            matchWidthWrapHeightParams().withTopMargin(dp(7))
        )
        addView(
            createRemark(record),
            matchWidthWrapHeightParams().withTopMargin(dp(7))
        )

        contentDescription = createDescription(record)
    }

    private fun createTitleAndTime(
        record: CompletedTemporaryBalanceRecord
    ): LinearLayout {
        return LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL

            addView(
                TextView(context).apply {
                    // Any type other than INCOME gets the expense title, so a new enum value would
                    // read as an expense here while still taking its own color.
                    setText(
                        if (record.type == CompletedBalanceType.INCOME) {
                            R.string.completed_balance_income_title
                        } else {
                            R.string.completed_balance_expense_title
                        }
                    )
                    textSize = 16f
                    maxLines = 1
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(context.getColor(record.type.textColorRes))
                },
                LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
            )

            // The time keeps its natural width after a 12dp gap, so only the weighted title can be
            // squeezed.
            addView(
                CompletedRecordVisuals.createCompletedTime(
                    context,
                    record.completedAt
                ),
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).withStartMargin(dp(12))
            )
        }
    }

    private fun createPurposeAndAmount(
        record: CompletedTemporaryBalanceRecord
    ): LinearLayout {
        return LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL

            // The purpose takes the weighted width and is ellipsized, while the amount keeps its
            // full width after a 16dp gap, so a long purpose is cut rather than the sum.
            addView(
                createInlineText(
                    context.getString(
                        R.string.completed_balance_purpose_value,
                        record.purpose
                    )
                ),
                LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
            )
            addView(
                createAmount(record),
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).withStartMargin(dp(16))
            )
        }
    }

    private fun createRemark(
        record: CompletedTemporaryBalanceRecord
    ): TextView {
        // A null, empty or whitespace-only remark shows as "--"; for example, a remark of "  "
        // gives the placeholder rather than a blank value.
        return createInlineText(
            context.getString(
                R.string.completed_balance_remark_value,
                record.remark?.takeUnless { it.isBlank() } ?: "--"
            )
        )
    }

    /**
     * Shared by the purpose and remark lines: a single 13sp line that is cut with an ellipsis at
     * the end.
     */
    private fun createInlineText(value: String): TextView {
        return TextView(context).apply {
            text = value
            textSize = 13f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(context.getColor(R.color.primary_text))
        }
    }

    private fun createAmount(
        record: CompletedTemporaryBalanceRecord
    ): TextView {
        return TextView(context).apply {
            text = context.getString(
                R.string.completed_balance_amount_value,
                record.amount.toMoneyText()
            )
            textSize = 13f
            maxLines = 1
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(record.type.textColorRes))
        }
    }

    /**
     * The argument order must match the placeholders in delivery_completed_balance_description:
     * type label, purpose, formatted amount, remark with the same "--" fallback, then completion
     * time.
     */
    private fun createDescription(
        record: CompletedTemporaryBalanceRecord
    ): String {
        return context.getString(
            R.string.delivery_completed_balance_description,
            context.getString(record.type.labelRes),
            record.purpose,
            record.amount.toMoneyText(),
            record.remark?.takeUnless { it.isBlank() } ?: "--",
            record.completedAt
        )
    }

    private companion object {
        const val INLINE_VERTICAL_PADDING_DP = 9
    }
}
