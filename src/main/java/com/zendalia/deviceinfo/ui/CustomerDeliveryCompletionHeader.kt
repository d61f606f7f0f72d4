/*
 * Lays out a vertical header of two rows: a bold heading next to a pill-shaped step counter, then
 * a row shared by customer name, stock text and a detail line. bindCustomer stores the price and
 * fills the name and stock text. bindStep then switches the heading, counter and detail between
 * step 1 and step 2. Both methods read shipmentMode, so set it first. bindStep formats whatever
 * price bindCustomer last stored.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import java.math.BigDecimal

/**
 * Header of the delivery completion flow: title, step indicator, customer, stock and unit price.
 */
internal class CustomerDeliveryCompletionHeader(context: Context) : LinearLayout(context) {
    private val heading = TextView(context).apply {
        textSize = 19f
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        setTextColor(context.getColor(R.color.primary_text))
    }

    private val step = TextView(context).apply {
        textSize = 11f
        gravity = Gravity.CENTER
        setTextColor(context.getColor(R.color.accent))
        setPadding(dp(context, 8), dp(context, 4), dp(context, 8), dp(context, 4))
        // Add a soft pill background for the step indicator
        val pillBg = GradientDrawable().apply {
            cornerRadius = dp(context, 6).toFloat()
            setColor(context.getColor(R.color.delivery_completion_selected))
        }
        background = pillBg
    }
    private val customer = TextView(context).apply {
        textSize = 13f
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        setTextColor(context.getColor(R.color.primary_text))
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
    }
    private val detail = TextView(context).apply {
        textSize = 12f
        setTextColor(context.getColor(R.color.secondary_text))
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
    }
    private val remaining = TextView(context).apply {
        textSize = 12f
        setTextColor(context.getColor(R.color.secondary_text))
        isSingleLine = true
        gravity = Gravity.CENTER
    }
    /**
     * Read only by bindStep on step 1, so bindCustomer should run before it; until then the price
     * prints as 0.00.
     */
    private var unitPrice = BigDecimal.ZERO
    /**
     * Picks between the two wordings in both bind methods; a change shows only after they are
     * called again.
     */
    var shipmentMode = false

    init {
        orientation = VERTICAL

        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(heading, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(step, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(context, 10)
            })
        })

        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(customer, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            // The row is split by weights 1, 1 and 1.2, so on a 320-pixel row the detail gets 120
            // pixels and the other two get 100 each.
            addView(remaining, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(detail, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.2f))
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(context, 8)
        })
    }

    fun bindCustomer(customerName: String, price: BigDecimal, availableGoodsBoxes: Int) {
        customer.text = customerName
        unitPrice = price
        val availableText = if (shipmentMode) {
            "\u5e97\u94fa\u5e93\u5b58 $availableGoodsBoxes \u7bb1"
        } else {
            "\u5f53\u524d\u5269\u4f59 $availableGoodsBoxes \u7bb1"
        }
        remaining.text = availableText
    }

    fun bindStep(reviewing: Boolean) {
        heading.text = if (reviewing) {
            "\u672c\u6b21\u5dee\u989d\u5904\u7406"
        } else {
            if (shipmentMode) "\u786e\u8ba4\u51fa\u8d27\u8d44\u6599" else "\u786e\u8ba4\u9001\u8d27\u8d44\u6599"
        }
        step.text = if (reviewing) "2 / 2" else "1 / 2"
        // On step 2 the stock text is GONE, so the row is shared only by the customer name (weight
        // 1) and the detail (weight 1.8).
        remaining.visibility = if (reviewing) View.GONE else View.VISIBLE
        // A new LayoutParams replaces the old one, so the 10dp start margin from step 2 is dropped
        // again when step 1 is bound.
        detail.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, if (reviewing) 1.8f else 1.2f).apply {
            if (reviewing) marginStart = dp(context, 10)
        }
        detail.gravity = if (reviewing) Gravity.START else Gravity.END
        // On step 1 the price is shown with two decimals, so 12.5 becomes 12.50; setScale(2) with
        // no rounding mode needs a price with at most two decimal places.
        detail.text = if (reviewing) {
            "\u00b7\u3000\u786e\u8ba4\u672c\u6b21\u5dee\u989d"
        } else {
            "\u5355\u4ef7 \u00a5${unitPrice.setScale(2).toPlainString()} / \u7bb1"
        }
    }
}
