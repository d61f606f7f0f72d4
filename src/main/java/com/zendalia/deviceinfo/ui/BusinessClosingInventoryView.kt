/*
 * Builds a read-only card showing a store's closing inventory. It has a stock section with the
 * box, loose-item and empty-box counts, and a funds section with four balances and a total bar.
 * Every child view is created in code by render, which clears and rebuilds the whole tree from the
 * values passed in, so nothing is updated in place. The stacked flag chooses between vertical and
 * side-by-side layouts. onMeasure flips that flag and rebuilds before measuring when the width or
 * font scale calls for it, and missing values show a pending placeholder string.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StoreInventoryValuesData

/**
 * values is nullable and is handed as-is to currentInventoryValue and
 * currentInventoryBalanceTotal; any null they return is shown as the pending string.
 */
internal class BusinessClosingInventoryView(
    context: Context,
    private val values: StoreInventoryValuesData?
) : LinearLayout(context) {

    /**
     * Starts from the font scale alone because the width is unknown until the first measure pass;
     * a font scale of 1.3, for example, stacks from the outset.
     */
    private var stacked = resources.configuration.fontScale > 1.25f

    init {
        orientation = VERTICAL
        setPadding(dp(12), dp(14), dp(12), dp(8))
        background = BusinessVisualStyle.createSurface(
            context,
            R.color.card_background,
            cornerRadiusDp = 9,
            strokeColorRes = R.color.delivery_card_border
        )
        // Builds the children at construction so the view has content before the first measure
        // pass.
        render()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Converts the pixel width to dp; for example, 1080 px at density 3 gives 360 dp.
        val widthDp = MeasureSpec.getSize(widthMeasureSpec) / resources.displayMetrics.density
        // Widths from 1 to 329 dp stack, so 300 dp stacks while 360 dp does not; a size of 0, as
        // an unspecified spec may report, falls outside the range and leaves the choice to the
        // font scale.
        val shouldStack = widthDp in 1f..329f || resources.configuration.fontScale > 1.25f
        // Rebuilds only when the mode changes, so repeated measure passes don't recreate the
        // views; render runs before super.onMeasure so that the new children are the ones
        // measured.
        if (stacked != shouldStack) {
            stacked = shouldStack
            render()
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun render() {
        // Drops all previous children, because render is the only builder and each call recreates
        // every view.
        removeAllViews()
        addView(text(context.getString(R.string.management_store_live_data_title), 18f, true), fullWidth())
        addView(
            text(context.getString(R.string.business_closing_inventory_description), 12f),
            fullWidth(top = 4)
        )
        addView(stockCard(), fullWidth(top = 12))
        addView(fundsCard(), fullWidth(top = 10))
    }

    /**
     * In stacked mode the large box count sits above the loose/empty pair with a horizontal rule
     * between them; otherwise they sit side by side, splitting the width 1.2 to 1 around a one-dp
     * vertical rule.
     */
    private fun stockCard(): LinearLayout {
        val card = card(R.color.delivery_remark_info_background)
        card.addView(text(card.context.getString(R.string.store_inventory_stock_section), 17f, true), fullWidth())
        val body = LinearLayout(card.context).apply {
            orientation = if (stacked) VERTICAL else HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val primary = primaryBoxes()
        val loose = LinearLayout(body.context).apply {
            orientation = VERTICAL
            addView(
                metric(StoreInventoryField.CURRENT_LOOSE_ITEMS, 21f),
                fullWidth()
            )
            // The divider View has no size of its own, so its 1 dp height and surrounding spacing
            // come entirely from these params.
            addView(
                divider(),
                fullWidth(top = 10).apply { height = dp(1); bottomMargin = dp(10) }
            )
            addView(
                metric(StoreInventoryField.CURRENT_EMPTY_BOXES, 21f),
                fullWidth()
            )
        }
        if (stacked) {
            body.addView(primary, fullWidth())
            body.addView(divider(), fullWidth(top = 12).apply { height = dp(1); bottomMargin = dp(12) })
            body.addView(loose, fullWidth())
        } else {
            body.addView(primary, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f))
            body.addView(
                divider(),
                LayoutParams(dp(1), ViewGroup.LayoutParams.MATCH_PARENT).apply {
                    marginStart = dp(10)
                    marginEnd = dp(12)
                }
            )
            body.addView(loose, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        card.addView(body, fullWidth(top = 10))
        return card
    }

    private fun primaryBoxes(): LinearLayout {
        val row = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val icon = ImageView(row.context).apply {
            setImageResource(R.drawable.ic_business_closing_stock)
            setColorFilter(context.getColor(R.color.notification_detail_accent))
            alpha = 0.7f
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        row.addView(icon, LayoutParams(dp(42), dp(50)).apply { marginEnd = dp(8) })
        // Null becomes empty here only to pick a font size; metric looks the value up again for
        // display.
        val boxes = currentInventoryValue(values, StoreInventoryField.CURRENT_BOXES).orEmpty()
        // Shrinks the font as the string grows: "123" gets 46, "1234" gets 35 and "123456" gets
        // 28, while a null value counts as length 0 and gets 46.
        val boxesSize = when {
            boxes.length > 5 -> 28f
            boxes.length > 3 -> 35f
            else -> 46f
        }
        // The unit suffix is scaled to 0.52 of the value size so the large number dominates.
        row.addView(metric(StoreInventoryField.CURRENT_BOXES, boxesSize, 0.52f), LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        return row
    }

    private fun fundsCard(): LinearLayout {
        val card = card(R.color.card_background)
        card.addView(text(card.context.getString(R.string.store_inventory_balance_section), 17f, true), fullWidth())
        val balanceFields = listOf(
            StoreInventoryField.CASH_BALANCE,
            StoreInventoryField.WECHAT_BALANCE,
            StoreInventoryField.ALIPAY_BALANCE,
            StoreInventoryField.OTHER_BALANCE
        )
        // Stacked mode lists the four balances in one column, with rules between them but none
        // before the first.
        if (stacked) {
            balanceFields.forEachIndexed { index, field ->
                if (index > 0) {
                    card.addView(divider(), fullWidth(top = 10).apply { height = dp(1) })
                }
                card.addView(metric(field, 23f), fullWidth(top = 10))
            }
        } else {
            // chunked(2) on four fields gives two rows of two; each chunk's second entry is read
            // directly, so the list must keep an even length or the last row throws.
            balanceFields.chunked(2).forEachIndexed { index, rowFields ->
                if (index > 0) {
                    card.addView(divider(), fullWidth(top = 10).apply { height = dp(1) })
                }
                val row = LinearLayout(card.context).apply { orientation = HORIZONTAL }
                row.addView(metric(rowFields[0], 22f), LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                row.addView(
                    divider(),
                    LayoutParams(dp(1), ViewGroup.LayoutParams.MATCH_PARENT).apply {
                        marginStart = dp(10)
                        marginEnd = dp(12)
                    }
                )
                row.addView(metric(rowFields[1], 22f), LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                card.addView(row, fullWidth(top = 10))
            }
        }
        card.addView(totalBar(), fullWidth(top = 12))
        return card
    }

    /**
     * units is the size ratio applied to the unit suffix, relative to valueSize.
     */
    private fun metric(
        field: StoreInventoryField,
        valueSize: Float,
        units: Float = 0.82f
    ): LinearLayout {
        val root = LinearLayout(context).apply { orientation = VERTICAL }
        root.addView(text(root.context.getString(field.labelRes), 13f, false), fullWidth())
        val rawValue = currentInventoryValue(values, field)
        // Balance fields are normalised by money to at least two decimals; other fields show the
        // raw string or the pending text.
        val valueText = if (field.inputKind == StoreInventoryInputKind.BALANCE) {
            money(rawValue)
        } else {
            rawValue ?: root.context.getString(R.string.statistics_value_pending)
        }
        val unit = root.context.getString(field.unitRes)
        // The span starts after the value and its separating space, so "12.50 " puts it at index 6
        // and only the unit is shrunk.
        val display = SpannableString("$valueText $unit").apply {
            setSpan(
                RelativeSizeSpan(units),
                valueText.length + 1,
                length,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        root.addView(text(display, valueSize, true), fullWidth(top = 3))
        return root
    }

    private fun totalBar(): LinearLayout {
        val total = money(currentInventoryBalanceTotal(values))
        // Long totals stack even in wide mode: a 13-character string such as "1234567890.00"
        // exceeds 12 and goes vertical.
        val stackTotal = stacked || total.length > 12
        val row = LinearLayout(context).apply {
            orientation = if (stackTotal) VERTICAL else HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(10), dp(12), dp(10), dp(12))
            background = BusinessVisualStyle.createSurface(context, R.color.accent, cornerRadiusDp = 7)
        }
        val label = text(row.context.getString(R.string.business_closing_balance_total_label), 15f, true).apply {
            setTextColor(context.getColor(R.color.card_background))
        }
        row.addView(label, if (stackTotal) fullWidth() else LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val value = text(
            row.context.getString(R.string.business_closing_balance_total_value, total),
            24f,
            true
        ).apply {
            setTextColor(context.getColor(R.color.card_background))
            if (!stackTotal) {
                gravity = Gravity.END
            }
        }
        row.addView(
            value,
            if (stackTotal) {
                fullWidth(top = 5)
            } else {
                LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(8) }
            }
        )
        return row
    }

    /**
     * Parses the text to BigDecimal and raises the scale to at least two without rounding: "12.5"
     * becomes 12.50, "3.125" stays 3.125 and "1E+3" prints as 1000.00, while null or unparsable
     * input gives the pending string.
     */
    private fun money(raw: String?): String = raw?.toBigDecimalOrNull()
        ?.let { it.setScale(maxOf(2, it.scale())) }
        ?.toPlainString()
        ?: context.getString(R.string.statistics_value_pending)

    private fun card(backgroundColor: Int) = LinearLayout(context).apply {
        orientation = VERTICAL
        setPadding(dp(10), dp(12), dp(10), dp(12))
        background = BusinessVisualStyle.createSurface(
            context,
            backgroundColor,
            cornerRadiusDp = 7,
            strokeColorRes = R.color.delivery_card_border
        )
    }

    /**
     * Bold text also gets the primary colour, and regular text gets the secondary colour.
     */
    private fun text(value: CharSequence, size: Float, bold: Boolean = false) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(
            context.getColor(
                if (bold) R.color.primary_text
                else R.color.secondary_text
            )
        )
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /**
     * The divider is sized only by the layout params each caller passes.
     */
    private fun divider() = View(context).apply {
        setBackgroundColor(context.getColor(R.color.delivery_card_border))
    }

    /**
     * Gives full-width, content-height params, with top passed through dp() as the top margin.
     */
    private fun fullWidth(top: Int = 0) = LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(top) }
}
