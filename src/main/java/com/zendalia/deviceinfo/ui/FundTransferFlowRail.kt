/*
 * The narrow strip beside the transfer route rows: a hollow dot at the source row, a filled dot at
 * the target row and a line with an arrow head pointing from one to the other.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import com.zendalia.deviceinfo.R

internal class FundTransferFlowRail(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.accent)
        strokeWidth = dp(2).toFloat()
    }
    private val arrow = Path()

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    // The dots sit at a quarter and three quarters of the height, the centres of the two rows.
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val x = width / 2f
        val top = height / 4f
        val bottom = height * 3 / 4f
        val radius = dp(5).toFloat()
        paint.style = Paint.Style.STROKE
        canvas.drawCircle(x, top, radius, paint)
        canvas.drawLine(x, top + radius, x, bottom - radius * 2, paint)
        paint.style = Paint.Style.FILL
        arrow.reset()
        arrow.moveTo(x - radius, bottom - radius * 2.6f)
        arrow.lineTo(x + radius, bottom - radius * 2.6f)
        arrow.lineTo(x, bottom - radius * 1.2f)
        arrow.close()
        canvas.drawPath(arrow, paint)
        canvas.drawCircle(x, bottom, radius, paint)
    }
}
