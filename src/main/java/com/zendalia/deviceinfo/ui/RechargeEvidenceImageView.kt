/*
 * One payment screenshot of a recharge appeal inside a support conversation: a numbered caption
 * over the picture, which is fetched through the viewed-image cache. A picture that cannot be
 * loaded says so in its caption.
 */
package com.zendalia.deviceinfo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

@SuppressLint("ViewConstructor")
internal class RechargeEvidenceImageView(
    context: Context,
    url: String,
    number: Int,
) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        setPadding(dp(12), dp(8), dp(12), dp(8))
        val caption = TextView(context).apply {
            text = "付款凭证 $number"
            textSize = 13f
            setTextColor(context.getColor(R.color.secondary_text))
        }
        val image = ImageView(context).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "付款凭证 $number"
            background = BusinessVisualStyle.createSurface(context, R.color.card_background, 8, R.color.delivery_card_border)
        }
        addView(caption)
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, dp(220)).apply { topMargin = dp(6) })
        loadPaymentImage(image, url) { loaded ->
            if (!loaded) caption.text = "付款凭证 $number 加载失败"
        }
    }
}
