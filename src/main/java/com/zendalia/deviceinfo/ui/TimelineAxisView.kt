/*
 * Draws one row's slice of a vertical timeline: a line through the row and a dot near its top. One
 * Paint is reused, so each color is set just before its shape and later shapes cover earlier ones.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import com.zendalia.deviceinfo.R

private class TimelineAxisView(
    context: Context,
    private val first: Boolean,
    private val last: Boolean,
    private val hollow: Boolean,
) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerX = width / 2f
        val centerY = dp(20).toFloat()
        paint.color = context.getColor(R.color.notification_banner_background)
        paint.strokeWidth = dp(2).toFloat()
        // The first row's line starts at the dot and the last row's stops there, while middle rows
        // span the full height so that stacked rows join up.
        canvas.drawLine(centerX, if (first) centerY else 0f, centerX, if (last) centerY else height.toFloat(), paint)
        paint.color = context.getColor(R.color.card_background)
        canvas.drawCircle(centerX, centerY, dp(7).toFloat(), paint)
        paint.color = context.getColor(R.color.accent)
        canvas.drawCircle(centerX, centerY, dp(5).toFloat(), paint)
        // Covers the middle with card color, leaving only an accent ring between radius dp(3) and
        // dp(5).
        if (hollow) {
            paint.color = context.getColor(R.color.card_background)
            canvas.drawCircle(centerX, centerY, dp(3).toFloat(), paint)
        }
    }
}
