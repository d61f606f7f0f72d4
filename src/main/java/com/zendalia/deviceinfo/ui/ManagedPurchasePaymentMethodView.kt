/*
 * Draws a tappable tile for one payment method: a title with a default badge on the first row, and
 * a small circular icon beside a status label on the second. The views are built once at
 * construction, but colours, background, border, checkmark, status text and badge visibility are
 * applied only in bind. Until bind runs, the tile has no background and an empty status label, and
 * the badge is still visible because views start visible. Every bind rebuilds both drawables and
 * resets the content description and tag, so calling it again with new flags fully restates the
 * tile.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.zendalia.deviceinfo.R

internal class ManagedPurchasePaymentMethodView(
    context: Context,
    private val method: String,
) : LinearLayout(context) {
    /**
     * The method string is shown as given and is also used in the content description and tag.
     */
    private val title = label(method, 14f).apply { setTypeface(typeface, Typeface.BOLD) }
    private val badge = label(context.getString(R.string.customer_flat_payment_default), 11f).apply {
            setTextColor(context.getColor(R.color.card_background))
            setPadding(dp(context, 4), dp(context, 1), dp(context, 4), dp(context, 1))
            background = BusinessVisualStyle.createSurface(context, R.color.accent, 4)
        }
    private val icon = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 10f
    }
    /**
     * Left empty here; bind fills it from a string resource.
     */
    private val state = label("", 12f)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(context, 5), dp(context, 10), dp(context, 5), dp(context, 10))
        // Making the tile focusable and clickable lets it take focus and taps, but no click
        // listener is set in this class.
        isFocusable = true
        isClickable = true
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER
            addView(title)
            addView(
                badge,
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    marginStart = dp(context, 3)
                },
            )
        })
        addView(
            LinearLayout(context).apply {
                gravity = Gravity.CENTER
                addView(icon, LayoutParams(dp(context, 14), dp(context, 14)))
                addView(
                    state,
                    LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                        marginStart = dp(context, 4)
                    },
                )
            },
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(context, 7)
            },
        )
    }

    fun bind(configured: Boolean, isDefault: Boolean) {
        val border = context.getColor(
            if (configured) R.color.customer_flat_payment_set_border
            else R.color.customer_flat_payment_unset_border,
        )
        val color = context.getColor(if (configured) R.color.accent else R.color.secondary_text)
        title.setTextColor(color)
        background = BusinessVisualStyle.createSurface(
            context,
            if (configured) R.color.customer_flat_payment_set_background
            else R.color.customer_flat_payment_unset_background,
            8,
        ).apply {
            // GradientDrawable.setStroke takes width, colour, dash width and dash gap; a dash
            // width of 0 draws a solid line, so a configured method gets a solid border and an
            // unconfigured one gets 3dp dashes with 2dp gaps.
            setStroke(
                dp(context, 1),
                border,
                if (configured) 0f else dp(context, 3).toFloat(),
                if (configured) 0f else dp(context, 2).toFloat(),
            )
        }
        icon.text = if (configured) "✓" else ""
        icon.setTextColor(color)
        // The transparent oval acts as a 14dp ring: solid with a checkmark when configured, and
        // dashed 2dp/2dp and empty when not.
        icon.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(android.graphics.Color.TRANSPARENT)
            setStroke(
                dp(context, 1),
                color,
                if (configured) 0f else dp(context, 2).toFloat(),
                if (configured) 0f else dp(context, 2).toFloat(),
            )
        }
        state.setText(
            if (configured) R.string.customer_flat_payment_set else R.string.customer_flat_payment_unset,
        )
        state.setTextColor(color)
        // isDefault has no effect unless the method is configured.
        badge.isVisible = configured && isDefault
        val stateText = state.text
        // For method "A" when configured and default, the result reads "A，" followed by the
        // set-state text, "，" and the badge text; otherwise the badge part is empty.
        val defaultText = if (configured && isDefault) "，${badge.text}" else ""
        contentDescription = "$method，${stateText}$defaultText"
        tag = "customer-flat-payment-$method"
    }

    /**
     * Every label starts in primary_text colour; bind later overrides the colour of title and
     * state, while the badge keeps its own colour.
     */
    private fun label(value: String, size: Float): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(context.getColor(R.color.primary_text))
        }
}
