/*
 * The channel button of one combined-collection row: the channel's icon beside its label, with a
 * small caption under the label (what a tap does, or that the channel is fixed). bind sets all
 * three; built-in keys get their own icon and any other key (a custom method) the generic one.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

class DeliveryPaymentMethodButton(context: Context) : LinearLayout(context) {
    private val icon = ImageView(context).apply {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val label = TextView(context).apply {
        textSize = 15f
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(R.color.primary_text))
    }
    private val caption = TextView(context).apply {
        textSize = 11f
        maxLines = 1
        setTextColor(context.getColor(R.color.secondary_text))
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(8), 0, dp(6), 0)
        isClickable = true
        isFocusable = true
        background = BusinessVisualStyle.createClickableSurface(context, R.color.card_background, 7)
        addView(icon, LayoutParams(dp(22), dp(22)))
        addView(
            LinearLayout(context).apply {
                orientation = VERTICAL
                addView(label)
                addView(caption)
            },
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(7) }
        )
    }

    fun bind(method: String, methodLabel: String, hint: String) {
        icon.setImageResource(
            when (method) {
                "CASH" -> R.drawable.ic_collection_cash
                "WECHAT" -> R.drawable.ic_collection_wechat
                "ALIPAY" -> R.drawable.ic_collection_alipay
                else -> R.drawable.ic_collection_other
            }
        )
        label.text = methodLabel
        caption.text = hint
        contentDescription = "$methodLabel，$hint"
    }
}
