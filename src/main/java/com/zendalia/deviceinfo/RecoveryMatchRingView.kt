/*
 * Draws a circular match gauge: a full track ring, a colored arc proportional to percent when it
 * is known, and the value with a caption at the center. The stroke width and text sizes come from
 * display density and scaled text units, so the gauge keeps its proportions across screens. The
 * colors are fixed at construction, and nothing updates the view afterwards.
 */
package com.zendalia.deviceinfo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View

class RecoveryMatchRingView(
    context: Context,
    private val percent: Int?,
    private val tone: Int,
    private val track: Int,
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    @Suppress("DrawAllocation", "MagicNumber")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val density = resources.displayMetrics.density
        val cx = width / 2f
        val cy = height / 2f
        val strokeWidth = 5f * density

        // The radius is inset by half the stroke so that the ring's outer edge touches the shorter
        // side instead of being clipped.
        val radius = minOf(cx, cy) - strokeWidth / 2
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        paint.strokeCap = Paint.Cap.BUTT
        paint.color = track
        canvas.drawCircle(cx, cy, radius, paint)
        if (percent != null) {
            paint.color = tone
            // The arc starts at -90 degrees, the top, and sweeps clockwise by 3.6 degrees per
            // percent, so 75 gives 270 degrees.
            canvas.drawArc(
                cx - radius,
                cy - radius,
                cx + radius,
                cy + radius,
                -90f,
                3.6f * percent,
                false,
                paint,
            )
        }

        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        paint.color = Color.rgb(27, 48, 75)
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textSize = sp(18f)
        // A null percent shows a dash and draws no arc. The value text sits slightly above center,
        // leaving room for the caption below.
        canvas.drawText(percent?.let { "$it%" } ?: "—", cx, cy - density, paint)

        paint.color = Color.rgb(101, 119, 142)
        paint.typeface = Typeface.DEFAULT
        paint.textSize = sp(11f)
        canvas.drawText("匹配度", cx, cy + 15f * density, paint)
    }

    private fun sp(size: Float): Float =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            size,
            resources.displayMetrics,
        )
}
