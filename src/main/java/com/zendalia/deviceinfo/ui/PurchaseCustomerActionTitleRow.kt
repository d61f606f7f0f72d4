/*
 * Builds a horizontal header row: a bold title on the left, then a bold, accent-coloured customer
 * name on one line that fills the remaining width and is cut off with an ellipsis. Callers place
 * root in their layout and can change either text later through the two bind methods.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

private const val TITLE_CUSTOMER_SPACING_DP = 12

internal class PurchaseCustomerActionTitleRow(
    private val context: Context,
    titleRes: Int
) {
    private val customerNameView = TextView(context).apply {
        textSize = 17f
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        setTextColor(context.getColor(R.color.accent))
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
    }
    val root = LinearLayout(context).apply root@{
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        addView(TextView(context).apply {
            setText(titleRes)
            textSize = 21f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(context.getColor(R.color.primary_text))
            isSingleLine = true
        })
        // A width of zero with weight 1 gives the name only the space the title leaves, so a long
        // name is truncated instead of pushing the title out of view.
        addView(
            customerNameView,
            LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply { marginStart = this@root.dp(TITLE_CUSTOMER_SPACING_DP) }
        )
    }

    fun bindCustomerName(customerName: String) {
        customerNameView.text = customerName
    }

    /**
     * Works only while the title TextView stays the first child added to root.
     */
    fun bindTitle(title: String) {
        (root.getChildAt(0) as TextView).text = title
    }

    /**
     * Converts dp to pixels and drops the fraction, so at density 2.75, 12 dp gives 33 px.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
}
