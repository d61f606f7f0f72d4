/*
 * Draws one connector of a tree outline: a vertical line at a fixed horizontal offset and a
 * horizontal branch from it to the right edge at a fixed height. When last is true, the vertical
 * line stops at the branch, forming an elbow instead of a tee.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import com.zendalia.deviceinfo.R

internal class CustomerTreeBranch(context: Context, private val last: Boolean) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.message_info_border)
        strokeWidth = dp(context, 1).toFloat()
    }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val x = dp(context, 24).toFloat()
        val y = dp(context, 22).toFloat()
        canvas.drawLine(x, 0f, x, if (last) y else height.toFloat(), paint)
        canvas.drawLine(x, y, width.toFloat(), y, paint)
    }
}
