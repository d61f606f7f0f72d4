/*
 * A horizontal row with two equal, single-line, bold labels: the initial empty-box count and the
 * initial cash amount. The labels are filled from string resources by bind.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import kotlin.text.toBigDecimalOrNull

internal class PurchaseInitialPreparationRow(context: Context) : LinearLayout(context) {
    private val emptyView = valueView()
    private val cashView = valueView()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(12), 0, dp(12), 0)
        // Each view has zero width and weight 1, so the two views split the row evenly.
        addView(
            emptyView,
            LayoutParams(0, dp(HEIGHT_DP), 1f),
        )
        addView(
            cashView,
            LayoutParams(0, dp(HEIGHT_DP), 1f),
        )
    }

    fun bind(
        initialEmptyBoxes: Int,
        initialCashAmount: String,
    ) {
        emptyView.text = context.getString(
            R.string.purchase_task_initial_empty,
            context.getString(R.string.statistics_count_value, initialEmptyBoxes.toLong()),
        )
        // A numeric amount drops its trailing zeros: "150.00" becomes "150" and "12.50" becomes
        // "12.5". toPlainString stops "150" from showing as 1.5E+2. A non-numeric string is shown
        // unchanged.
        val formattedCash = initialCashAmount
            .toBigDecimalOrNull()
            ?.stripTrailingZeros()
            ?.toPlainString()
            ?: initialCashAmount
        cashView.text = context.getString(
            R.string.purchase_task_initial_cash,
            context.getString(R.string.statistics_money_value, formattedCash),
        )
    }

    private fun valueView(): TextView {
        return TextView(context).apply {
            gravity = Gravity.CENTER
            textSize = 13f
            setTextColor(context.getColor(R.color.primary_text))
            setTypeface(typeface, Typeface.BOLD)
            maxLines = 1
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest whole pixel. For example, 12 dp at density
     * 2.625 gives 31.5, plus 0.5 is 32.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density + 0.5f).toInt()
    }

    companion object {
        /**
         * Row height in dp, shared by both value views.
         */
        const val HEIGHT_DP = 42
    }
}
