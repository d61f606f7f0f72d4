/*
 * Draws an animated radar illustration for analysis progress, driven entirely by its three public
 * properties. Setting fraction updates the percentage text and the accessibility description, then
 * redraws, and the sweep makes three full turns as fraction goes from 0 to 1. Setting preparing
 * swaps the center text for a preparation label. All drawing happens in a 242-unit design space
 * centered on the view.
 */
package com.zendalia.deviceinfo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.view.View

@Suppress("MagicNumber")
class RecoveryRadarView(context: Context) : View(context) {
    var fraction = 0f
        set(value) {
            field = value
            // The cast truncates toward zero, so 0.999 shows 99% and only a value of exactly 1
            // reaches 100%.
            val percent = (value * 100).toInt()
            percentage = "$percent%"
            contentDescription = "智能分析 $percent%"
            invalidate()
        }

    var preparing = false
        set(value) {
            field = value
            // Leaving the preparing state resets the description to 0% whatever the current
            // fraction is, until fraction is set again.
            contentDescription = if (value) "准备智能分析" else "智能分析 0%"
            invalidate()
        }

    var caption: String = "智能核对中"
        set(value) {
            field = value
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val radii = floatArrayOf(36f, 69f, 103f)
    private val dots = listOf(-65f to -42f, 66f to 27f, -36f to 77f)
    /**
     * The gradient is centered at the origin because onDraw translates to the view center. It
     * stays transparent for most of the turn and then fades in to blue over the last quarter,
     * which gives a trailing beam.
     */
    private val sweep = SweepGradient(
        0f,
        0f,
        intArrayOf(Color.TRANSPARENT, Color.TRANSPARENT, Color.argb(76, 36, 107, 234)),
        floatArrayOf(0f, 0.76f, 1f),
    )

    private var percentage = "0%"

    @Suppress("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val scale = minOf(width, height) / 242f
        canvas.save()
        canvas.translate(width / 2f, height / 2f)
        canvas.scale(scale, scale)

        // 背景圆
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(237, 244, 255)
        canvas.drawCircle(0f, 0f, 104f, paint)

        // 雷达背景线
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        paint.color = Color.rgb(210, 226, 249)
        radii.forEach { canvas.drawCircle(0f, 0f, it, paint) }
        canvas.drawLine(-104f, 0f, 104f, 0f, paint)
        canvas.drawLine(0f, -104f, 0f, 104f, paint)

        // 扫描旋转
        canvas.save()
        // Three full turns over the 0 to 1 range, so a fraction of 0.5 rotates the sweep by 540
        // degrees.
        canvas.rotate(fraction * 1080f)
        paint.style = Paint.Style.FILL
        paint.shader = sweep
        canvas.drawCircle(0f, 0f, 103f, paint)
        paint.shader = null
        canvas.restore()

        // 扫描点
        paint.color = Color.rgb(36, 107, 234)
        // Each dot is a faint 9-unit halo under a solid 4-unit core, and alpha is restored after
        // the halo so the core draws opaque.
        dots.forEach { (x, y) ->
            paint.alpha = 32
            canvas.drawCircle(x, y, 9f, paint)
            paint.alpha = 255
            canvas.drawCircle(x, y, 4f, paint)
        }

        // 中心圆
        paint.color = Color.WHITE
        canvas.drawCircle(0f, 0f, 53f, paint)

        // 中心文字
        paint.textAlign = Paint.Align.CENTER
        paint.color = Color.rgb(36, 107, 234)
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textSize = 33f
        if (preparing) paint.textSize = 24f
        canvas.drawText(if (preparing) "准备" else percentage, 0f, 6f, paint)

        paint.textSize = 10f
        paint.color = Color.rgb(98, 118, 142)
        paint.typeface = Typeface.DEFAULT
        canvas.drawText(if (preparing) "智能分析" else caption, 0f, 27f, paint)
        canvas.restore()
    }
}
