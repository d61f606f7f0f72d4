/*
 * A vertical layout centred on the screen background colour that holds one centred line of
 * secondary text taken from messageRes. The opening check uses it to show a status message, and
 * its padding is given in dp.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal class BusinessOpeningCheckStatusView(
    context: Context,
    messageRes: Int
) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(24), dp(48), dp(24), dp(48))
        setBackgroundColor(context.getColor(R.color.screen_background))
        addView(
            TextView(context).apply {
                setText(messageRes)
                textSize = 15f
                gravity = Gravity.CENTER
                setTextColor(context.getColor(R.color.secondary_text))
            }
        )
    }
}
