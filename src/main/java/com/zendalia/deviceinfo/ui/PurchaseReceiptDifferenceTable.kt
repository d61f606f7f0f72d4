/*
 * Builds a rounded card table that compares expected and current receipt values for goods and
 * amount. Each call to bind rebuilds the table from a PurchaseReceiptEvaluation: a header row,
 * then each data row with a divider above it. All rows share one column layout, a slightly wider
 * label column and three equal value columns, so header and values line up.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.math.BigDecimal
import com.zendalia.deviceinfo.R

internal class PurchaseReceiptDifferenceTable(private val context: Context) {
    val root: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = BusinessVisualStyle.createSurface(
            context = context,
            fillColorRes = R.color.card_background,
            cornerRadiusDp = 8,
            strokeColorRes = R.color.delivery_card_border,
        )
        // Clips child views to the background outline, so rows stay inside the card's shape.
        clipToOutline = true
    }

    fun bind(value: PurchaseReceiptEvaluation) {
        val values = purchaseReceiptDifferenceTableValues(value)
        // Clearing first lets bind be called again without stacking duplicate rows.
        root.removeAllViews()
        root.addView(createHeader(), fullWidth())
        listOf(
            R.string.purchase_receipt_difference_goods to values.goods,
            R.string.purchase_receipt_difference_amount to values.amount,
        ).forEach { (labelRes, row) ->
            root.addView(createDivider())
            root.addView(createDataRow(labelRes, row), fullWidth())
        }
    }

    private fun createHeader(): LinearLayout = createRow(
        label = context.getString(R.string.purchase_receipt_compact_item),
        expected = context.getString(R.string.purchase_receipt_difference_expected),
        current = context.getString(R.string.purchase_receipt_difference_current),
        difference = context.getString(R.string.purchase_receipt_difference_header),
        header = true,
    )

    private fun createDataRow(
        labelRes: Int,
        values: PurchaseReceiptDifferenceRowValues,
    ): LinearLayout = createRow(
        label = context.getString(labelRes),
        expected = values.expected,
        current = values.current,
        difference = values.difference,
        header = false,
    )

    private fun createRow(
        label: String,
        expected: String,
        current: String,
        difference: String,
        header: Boolean,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(if (header) 36 else 42)
        setPadding(dp(12), dp(5), dp(12), dp(5))
        if (header) setBackgroundColor(context.getColor(R.color.delivery_priority_normal_background))
        // Weights of 1.05, 1, 1 and 1 give the label column about 26% of the inner width (1.05 /
        // 4.05).
        addView(createCell(label, Gravity.START, true, header), columnParams(1.05f))
        addView(createCell(expected, Gravity.CENTER, false, header), columnParams(1f))
        addView(createCell(current, Gravity.CENTER, false, header), columnParams(1f))
        // Passing !header as primary makes the difference cell stand out only in data rows.
        addView(createCell(difference, Gravity.CENTER, !header, header), columnParams(1f))
    }

    private fun createCell(
        value: String,
        horizontalGravity: Int,
        primary: Boolean,
        header: Boolean,
    ): TextView = TextView(context).apply {
        text = value
        textSize = if (header) 12f else 14f
        // Combines the column's horizontal gravity with vertical centering.
        gravity = horizontalGravity or Gravity.CENTER_VERTICAL
        isSingleLine = true
        // Bold is used for header cells and for primary cells, meaning the label and the data-row
        // difference.
        if (primary || header) setTypeface(typeface, Typeface.BOLD)
        setTextColor(
            context.getColor(
                if (header) R.color.secondary_text else R.color.primary_text,
            ),
        )
    }

    private fun createDivider(): View = View(context).apply {
        setBackgroundColor(context.getColor(R.color.delivery_card_border))
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(1),
        ).apply {
            // The 12 dp inset matches the rows' horizontal padding, so dividers line up with the
            // cell text.
            marginStart = dp(12)
            marginEnd = dp(12)
        }
    }

    private fun columnParams(weight: Float): LinearLayout.LayoutParams = LinearLayout.LayoutParams(
        0,
        LinearLayout.LayoutParams.MATCH_PARENT,
        weight,
    )

    private fun fullWidth(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
    )

    /**
     * Truncates toward zero. For example, 5 dp at density 2.75 gives 13 px, not 13.75.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
}

/*
 * Turns an evaluation into strings for two table rows, boxes and amount, each with original,
 * current and difference; boxes derive original from current, amounts derive current from
 * original.
 */
private const val LABEL_COLUMN_WEIGHT = 1.05f
private const val VALUE_COLUMN_WEIGHT = 1f

internal fun purchaseReceiptDifferenceTableValues(
    value: PurchaseReceiptEvaluation
): PurchaseReceiptDifferenceTableValues {
    // Original boxes: 10 received with a difference of 3 gives 7.
    val receivedDifferenceDelta = value.receivedBoxes.toLong() - value.receivedDifference
    val amountWithPayment =
        value.goodsAmount + value.amountDifference
    return PurchaseReceiptDifferenceTableValues(
        goods = PurchaseReceiptDifferenceRowValues(
            expected = receivedDifferenceDelta.toString(),
            current = value.receivedBoxes.toString(),
            difference = signedBoxDifference(value.receivedDifference.toLong())
        ),
        amount = PurchaseReceiptDifferenceRowValues(
            expected = toDisplayNumber(value.goodsAmount),
            current = toDisplayNumber(amountWithPayment),
            difference = toDisplayNumber(value.amountDifference)
        )
    )
}

private fun signedBoxDifference(value: Long): String {
    // Only positives get a sign: 3 gives "+3", while -2 stays "-2".
    return if (value > 0) "+$value" else value.toString()
}

private fun toDisplayNumber(value: BigDecimal): String {
    // 12.50 shows as "12.5", and 100 stays "100" rather than "1E+2".
    return value.stripTrailingZeros().toPlainString()
}
