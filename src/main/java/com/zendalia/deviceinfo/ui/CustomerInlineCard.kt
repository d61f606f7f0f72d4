/*
 * Builds a compact action button for inline customer cards from customerAction, with 13sp text and
 * a minimum width in dp. A primary button has an accent fill with card-colored text. Otherwise it
 * has a card-colored fill with navy text.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.drawable.InsetDrawable
import android.widget.TextView

import com.zendalia.deviceinfo.R

internal fun Context.customerCardAction(
    label: String,
    primary: Boolean,
    widthDp: Int,
    click: () -> Unit
): TextView = customerAction(this, label, click).apply {
    textSize = 13f
    includeFontPadding = false
    minWidth = dp(this, widthDp)
    setPadding(dp(this, 10), 0, dp(this, 10), 0)
    // The inset draws the surface 6dp shorter at the top and bottom while the view keeps its full
    // height.
    background = InsetDrawable(
        BusinessVisualStyle.createClickableSurface(
            this@customerCardAction,
            if (primary) R.color.accent else R.color.card_background,
            5,
            R.color.accent
        ),
        0,
        dp(this, 6),
        0,
        dp(this, 6)
    )
    setTextColor(
        getColor(
            if (primary) {
                R.color.card_background
            } else {
                R.color.delivery_control_navy
            }
        )
    )
}
