/*
 * Shows a clickable icon and text row that switches between a short last-order date and the full
 * last-order information. A click runs toggle, which reports the new state to the callback, flips
 * expanded, refreshes the spoken description and requests a layout. onMeasure then picks the text.
 * It shows the short date when collapsed, title and details on one line when they fit, and title
 * and details on two lines otherwise.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

class CustomerCardLastOrderView(
    context: Context,
    customer: CustomerSummary,
    businessType: CustomerBusinessType,
    private val onExpansionChanged: (Boolean) -> Unit
) : LinearLayout(context) {
    /**
     * Drops the first five characters of the date; with no date, the no-order string is shown
     * instead.
     */
    private val compactDate = customer.lastOrderDate?.substring(5)
        ?: context.getString(R.string.customer_card_no_order)
    /**
     * The title resource is formatted with an empty argument and then trimmed, so the placeholder
     * leaves no stray space.
     */
    private val title = context.getString(
        if (businessType == CustomerBusinessType.PURCHASE) {
            R.string.customer_card_purchase_order_info
        } else {
            R.string.customer_card_order_info
        },
        ""
    ).trim()
    /**
     * Details combine the date with the box quantity or an unknown-quantity text, or an
     * empty-order message when there is no date.
     */
    private val details = customer.lastOrderDate?.let { date ->
        val quantity = customer.orderQuantity?.let {
            context.getString(R.string.customer_card_last_order_boxes, it)
        } ?: context.getString(R.string.customer_card_last_order_boxes_unknown)
        "$date $quantity"
    } ?: context.getString(R.string.customer_card_last_order_empty)
    private val fullInformation = "$title $details"
    private val dateView = TextView(context).apply {
        textSize = 11.5f
        maxLines = 2
        gravity = Gravity.END
        setTextColor(context.getColor(R.color.delivery_control_navy))
        // The text is hidden from accessibility because the row's contentDescription already
        // carries the full information.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private var expanded = false

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumWidth = dp(context, 48)
        minimumHeight = resources.getDimensionPixelSize(R.dimen.customer_card_header_row_min_height)
        isClickable = true
        isFocusable = true

        val icon = ImageView(context).apply {
            setImageResource(R.drawable.ic_customer_order_time)
            setColorFilter(context.getColor(R.color.delivery_control_navy))
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        addView(icon, LayoutParams(dp(context, 17), dp(context, 17)).apply {
            marginEnd = dp(context, 5)
        })
        addView(dateView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        updateAccessibility()
        setOnClickListener { toggle() }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For example, a 400 px spec gives 248 px, and the icon allowance is subtracted from that
        // for the text.
        val maximumWidth = (MeasureSpec.getSize(widthMeasureSpec) * MAXIMUM_WIDTH_FRACTION).toInt()
        // Leave room for the icon and its end margin.
        val textWidth = (maximumWidth - dp(context, 22)).coerceAtLeast(1)
        // The value is assigned only when it changes, because setting it inside measure could
        // request yet another layout.
        if (dateView.maxWidth != textWidth) dateView.maxWidth = textWidth
        val text = when {
            !expanded -> compactDate
            // The text is measured with dateView's own paint, so the fit test uses the real text
            // size.
            dateView.paint.measureText(fullInformation) <= textWidth -> fullInformation
            else -> "$title\n$details"
        }
        if (dateView.text.toString() != text) dateView.text = text
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun toggle() {
        // The callback receives the new state before the field flips.
        onExpansionChanged(!expanded)
        expanded = !expanded
        updateAccessibility()
        requestLayout()
    }

    private fun updateAccessibility() {
        contentDescription = context.getString(
            if (expanded) {
                R.string.customer_card_last_order_collapse
            } else {
                R.string.customer_card_last_order_expand
            },
            fullInformation
        )
    }

    private companion object {
        /**
         * Caps the row at 62% of the width offered by the parent.
         */
        const val MAXIMUM_WIDTH_FRACTION = 0.62f
    }
}
