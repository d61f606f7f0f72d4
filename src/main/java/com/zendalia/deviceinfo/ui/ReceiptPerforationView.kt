/*
 * The tear line across a receipt card: a dashed rule through the middle with a half-round notch
 * cut into each edge, drawn in the page background colour.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.view.View
import com.zendalia.deviceinfo.R

class ReceiptPerforationView(context: Context) : View(context) {
    private val notch = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.delivery_page_background)
    }
    private val dash = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.delivery_card_border)
        style = Paint.Style.STROKE
        strokeWidth = context.dp(1).toFloat()
        pathEffect = DashPathEffect(floatArrayOf(context.dp(6).toFloat(), context.dp(4).toFloat()), 0f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val middle = height / 2f
        val radius = height / 2f
        canvas.drawLine(radius + context.dp(4), middle, width - radius - context.dp(4), middle, dash)
        canvas.drawCircle(0f, middle, radius, notch)
        canvas.drawCircle(width.toFloat(), middle, radius, notch)
    }
}
