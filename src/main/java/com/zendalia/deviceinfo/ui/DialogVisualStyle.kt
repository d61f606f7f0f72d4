/*
 * Builds the parts dialogs and sheets share: the rounded card behind the content and the action
 * buttons. A primary button is filled with its colour and has card-coloured text; a secondary one
 * is a card-coloured outline with primary text. Sizes are in dp.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.Button
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R

object DialogVisualStyle {
    private const val CARD_CORNER_RADIUS_DP = 16
    private const val ACTION_CORNER_RADIUS_DP = 8

    fun createCardBackground(context: Context): GradientDrawable =
        BusinessVisualStyle.createSurface(context, R.color.card_background, CARD_CORNER_RADIUS_DP)

    fun createActionBackground(
        context: Context,
        @ColorRes accentColorRes: Int,
        primary: Boolean,
        cornerRadiusDp: Int = ACTION_CORNER_RADIUS_DP,
    ): GradientDrawable = if (primary) {
        BusinessVisualStyle.createSurface(context, accentColorRes, cornerRadiusDp)
    } else {
        BusinessVisualStyle.createSurface(
            context,
            R.color.card_background,
            cornerRadiusDp,
            R.color.dialog_secondary_border,
        )
    }

    fun createActionButton(
        context: Context,
        @StringRes textRes: Int,
        @ColorRes colorRes: Int,
        primary: Boolean,
        cornerRadiusDp: Int = ACTION_CORNER_RADIUS_DP,
        onClick: () -> Unit,
    ): Button = Button(context).apply {
        setText(textRes)
        isAllCaps = false
        textSize = 15f
        gravity = Gravity.CENTER
        minHeight = 0
        minimumHeight = 0
        setTypeface(typeface, if (primary) Typeface.BOLD else Typeface.NORMAL)
        setTextColor(context.getColor(if (primary) R.color.card_background else R.color.primary_text))
        background = createActionBackground(context, colorRes, primary, cornerRadiusDp)
        setOnClickListener { onClick() }
    }

    /** The lone button at the foot of a dialog that only offers a way out, in the secondary style. */
    fun createSingleActionButton(
        context: Context,
        @StringRes textRes: Int,
        onClick: () -> Unit,
    ): Button = createActionButton(context, textRes, R.color.accent, false, onClick = onClick)
}
