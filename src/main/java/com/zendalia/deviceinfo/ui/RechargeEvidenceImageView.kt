/*
 * One numbered recharge-appeal screenshot on a help request: a caption ("截图 1") above the image,
 * which is fetched through the viewed-image cache like payment images.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import com.zendalia.deviceinfo.R

class RechargeEvidenceImageView(context: Context, url: String, number: Int) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        tag = "help.appeal.evidence.$number"
        setPadding(context.dp(12), context.dp(8), context.dp(12), context.dp(8))
        addView(context.createAuthText("截图 $number", 12f, R.color.secondary_text))
        val image = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
            contentDescription = "充值截图 $number"
            background = BusinessVisualStyle.createSurface(context, R.color.delivery_page_background, 8, R.color.delivery_card_border)
        }
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, context.dp(200)).apply { topMargin = context.dp(6) })
        // A blank address (a file without a url) leaves the empty frame.
        if (url.isNotBlank()) loadPaymentImage(image, url)
    }
}
