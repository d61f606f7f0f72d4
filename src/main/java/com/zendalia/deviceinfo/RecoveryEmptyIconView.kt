/*
 * Draws a placeholder icon: a pale filled circle with four rounded blue corner brackets, laid out
 * in a 112-unit design space centered on the view.
 */
package com.zendalia.deviceinfo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.min

internal class RecoveryEmptyIconView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * One bracket in a center-origin 112-unit space; onDraw rotates it by 90 degrees three times
     * to produce the other three corners.
     */
    private val corner = Path().apply {
        moveTo(17f, -8f)
        lineTo(17f, -13f)
        quadTo(17f, -17f, 13f, -17f)
        lineTo(8f, -17f)
    }

    init {
        contentDescription = "数据尚待积累"
    }

    @Suppress("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        canvas.translate(width / 2f, height / 2f)
        // A 224 by 336 pixel view gives a scale of 2, so the radius-56 circle exactly spans the
        // shorter side.
        val scale = min(width, height) / 112f
        canvas.scale(scale, scale)
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(234, 242, 255)
        canvas.drawCircle(0f, 0f, 56f, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = Color.rgb(36, 107, 234)
        repeat(4) {
            canvas.drawPath(corner, paint)
            canvas.rotate(90f)
        }
        canvas.restore()
    }
}
