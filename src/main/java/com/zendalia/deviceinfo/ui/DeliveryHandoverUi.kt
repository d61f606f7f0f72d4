/*
 * Builds the small views used on the delivery handover screen and formats money for them. It makes
 * vertical and horizontal linear containers, styled text, 1 dp dividers and tinted icons. It also
 * flattens a view tree into one readable string. Every builder uses the context passed to the
 * constructor, and callers give sizes and margins in dp, which dp() converts to pixels.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import java.math.BigDecimal
import java.math.RoundingMode

internal class DeliveryHandoverUi(private val context: Context) {
    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: at density 2.75, 10 dp gives
     * 27.5 + 0.5 = 28 px.
     */
    fun dp(value: Int): Int = (context.resources.displayMetrics.density * value + 0.5f).toInt()

    fun column(): LinearLayout =
        LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    fun row(): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }

    fun text(
        value: String,
        size: Float,
        bold: Boolean = false,
        colorRes: Int = R.color.secondary_text,
    ): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(context.getColor(colorRes))
            // Removes the extra font padding so that only the margins from full() set vertical
            // spacing.
            includeFontPadding = false
            // Keeps the current typeface family and only adds bold.
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    /**
     * Width matches the parent and height wraps content; top is in dp, so full(12) gives a 12 dp
     * top margin.
     */
    fun full(top: Int = 0): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(top) }

    fun line(): View = verticalLine().apply {
        // minimumHeight keeps the line visible at 1 dp even when addView replaces these params
        // with wrap-content ones, as disclosure does with ui.full().
        minimumHeight = dp(1)
        layoutParams = full().apply { height = dp(1) }
    }

    /**
     * Sets no size of its own; the caller chooses both dimensions, as metrics does with 1 dp by 45
     * dp.
     */
    fun verticalLine(): View = View(context).apply {
        setBackgroundColor(context.getColor(R.color.delivery_card_border))
    }

    fun icon(iconRes: Int, tintRes: Int, backgroundColor: Int): ImageView =
        ImageView(context).apply {
            setImageResource(iconRes)
            setColorFilter(context.getColor(tintRes))
            setPadding(dp(7), dp(7), dp(7), dp(7))
            background = BusinessVisualStyle.createSurface(context, backgroundColor, cornerRadiusDp = 9)
            // Screen readers skip the icon itself.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

    /**
     * Rounds half-up to two decimals, so 12.345 becomes "12.35". toPlainString avoids exponent
     * forms such as "1E+3" before the value goes into the format string.
     */
    fun money(amount: BigDecimal): String =
        context.getString(
            R.string.delivery_closing_money,
            amount.setScale(2, RoundingMode.HALF_UP).toPlainString(),
        )

    /**
     * Walks the tree depth-first in child order and joins non-blank texts with a full-width comma.
     * Subclasses of TextView count as text, and views that are neither text nor groups add
     * nothing.
     */
    fun description(view: View): String =
        when (view) {
            is TextView -> view.text.toString()
            is ViewGroup -> (0 until view.childCount)
                .map { description(view.getChildAt(it)) }
                .filter(String::isNotBlank)
                .joinToString("，")
            else -> ""
        }
}
