/*
 * Draws one branch of a route tree: a vertical line at a fixed x, a horizontal connector below
 * mid-height, and a dot at its right end.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import com.zendalia.deviceinfo.R

internal class CustomerRouteBranch(context: Context, private val last: Boolean) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val x = dp(11).toFloat()
        val y = height / 2f + dp(4)
        paint.color = 0xFFA9D4FF.toInt(); paint.strokeWidth = dp(1).toFloat()
        // For the last branch the vertical line stops at the connector instead of running to the
        // bottom.
        canvas.drawLine(x, 0f, x, if (last) y else height.toFloat(), paint)
        canvas.drawLine(x, y, width.toFloat() - dp(6), y, paint)
        // The dot's color is chosen by last, after the lines are drawn.
        paint.color = context.getColor(if (last) R.color.secondary_text else R.color.accent)
        canvas.drawCircle(width.toFloat() - dp(6), y, dp(3).toFloat(), paint)
    }
}
