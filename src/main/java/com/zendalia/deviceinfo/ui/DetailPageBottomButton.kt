/*
 * Draws one DetailPageBottomAction as a rounded button inset within its slot. A disabled button is
 * dimmed and ignores taps; the owner may still change its text, enabled state or visibility later.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.InsetDrawable
import android.view.Gravity
import android.widget.TextView
import com.zendalia.deviceinfo.R

class DetailPageBottomButton(context: Context, action: DetailPageBottomAction) : TextView(context) {
    init {
        text = action.text
        textSize = 16f
        gravity = Gravity.CENTER
        setTypeface(typeface, Typeface.BOLD)
        maxLines = 1
        val (fillRes, textRes, strokeRes) = when {
            action.primary -> Triple(R.color.accent, R.color.card_background, null)
            action.secondary -> Triple(R.color.card_background, R.color.secondary_text, R.color.dialog_secondary_border)
            else -> Triple(R.color.card_background, R.color.accent, R.color.accent)
        }
        setTextColor(context.getColor(textRes))
        background = InsetDrawable(
            BusinessVisualStyle.createClickableSurface(context, fillRes, CORNER_RADIUS_DP, strokeRes),
            dp(INSET_DP),
            dp(INSET_DP),
            dp(INSET_DP),
            dp(INSET_DP),
        )
        isClickable = true
        isFocusable = true
        isEnabled = action.enabled
        setOnClickListener { if (isEnabled) action.onClick() }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1f else DISABLED_ALPHA
    }

    private companion object {
        const val CORNER_RADIUS_DP = 8
        const val INSET_DP = 6
        const val DISABLED_ALPHA = 0.45f
    }
}
