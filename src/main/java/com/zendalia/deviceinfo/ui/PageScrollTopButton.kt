/*
 * The floating "return to top" button of the business pages: a rounded pill with an up arrow that
 * starts hidden, so the page shows it only while its group tabs are pinned, and runs onClick when
 * tapped.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal fun createPageScrollTopButton(context: Context, onClick: () -> Unit): TextView =
    TextView(context).apply {
        gravity = Gravity.CENTER
        text = context.getString(R.string.action_return_to_top)
        textSize = 13f
        setTextColor(context.getColor(R.color.delivery_control_navy))
        setTypeface(typeface, Typeface.BOLD)
        setPadding(context.dp(16), 0, context.dp(18), 0)
        setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_delivery_move_up, 0, 0, 0)
        compoundDrawableTintList = ColorStateList.valueOf(context.getColor(R.color.accent))
        compoundDrawablePadding = context.dp(6)
        background = BusinessVisualStyle.createClickableSurface(
            context = context,
            fillColorRes = R.color.card_background,
            cornerRadiusDp = 21,
            strokeColorRes = R.color.accent,
        )
        elevation = context.dp(8).toFloat()
        contentDescription = context.getString(R.string.action_return_to_top)
        visibility = View.GONE
        setOnClickListener { onClick() }
    }
