/*
 * Shared colours and Context helpers for building the picker's views in code. Rounded backgrounds,
 * labels and buttons are built here, with buttons reusing the background helper and the palette.
 * All sizes pass through dp, so radii, strokes and padding scale with density.
 */
package com.zendalia.deviceinfo.quickadd

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.TextView
import com.zendalia.deviceinfo.ui.dp

val ink = Color.rgb(25, 52, 74)
val secondary = Color.rgb(80, 103, 122)
val blue = Color.rgb(29, 103, 187)
val pale = Color.rgb(235, 244, 255)
val wash = Color.rgb(239, 244, 249)
val border = Color.rgb(204, 221, 235)

fun Context.surface(fill: Int, radius: Int = 8, stroke: Int? = null) =
    GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(radius).toFloat()
        // coerceAtLeast(1) keeps the outline visible even if dp(1) comes out as zero.
        if (stroke != null) setStroke(dp(1).coerceAtLeast(1), stroke)
    }

fun Context.label(value: String, size: Int = 15, color: Int = ink, bold: Boolean = false) =
    TextView(this).apply {
        text = value
        // The textSize setter takes scaled pixels, so size is in sp.
        textSize = size.toFloat()
        setTextColor(color)
        gravity = Gravity.CENTER_VERTICAL
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

fun Context.action(title: String, primary: Boolean = false, onTap: () -> Unit): Button =
    Button(this).apply {
        this.text = title
        isAllCaps = false
        textSize = 15f
        // TextView and View each keep their own minimums, so both are set; this leaves 44dp as the
        // height floor and no width floor.
        minWidth = 0
        minimumWidth = 0
        minHeight = dp(44)
        minimumHeight = dp(44)
        setPadding(dp(12), dp(4), dp(12), dp(4))
        // Clearing the animator drops the default press elevation, keeping the button flat on its
        // surface.
        stateListAnimator = null
        setTextColor(if (primary) Color.WHITE else blue)
        background = surface(if (primary) blue else pale)
        setOnClickListener { onTap() }
    }
