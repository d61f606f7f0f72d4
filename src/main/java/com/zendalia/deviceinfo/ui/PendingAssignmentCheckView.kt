/*
 * Draws a custom three-state checkbox: an outlined box for NONE, a filled accent box with a dash
 * for PARTIAL, and a filled box with a check mark for ALL. Setting checkState triggers a redraw.
 * Accessibility reports the view as a checkbox that is checked only for ALL, with the state text
 * appended to the content description. The box has a fixed size and is always centered in the
 * view's bounds.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import com.zendalia.deviceinfo.R

internal class PendingAssignmentCheckView(
    context: Context
) : View(context) {
    var checkState: PendingAssignmentCheckState = PendingAssignmentCheckState.NONE
        set(value) {
            field = value
            // invalidate schedules onDraw, so callers only assign the state and never redraw by
            // hand.
            invalidate()
        }

    /**
     * The paint, rectangle and path are reused on every onDraw instead of being allocated per
     * frame.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val box = RectF()
    private val check = Path()

    init {
        isClickable = true
        isFocusable = true
        background = resolveBorderlessSelectableBackground(context)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = context.dp(21).toFloat()
        // Centers the box: with width 100 and size 40, left is 30 and right is 70; the vertical
        // edges work the same way.
        box.set(
            (width - size) / 2f,
            (height - size) / 2f,
            (width + size) / 2f,
            (height + size) / 2f
        )

        val filled = checkState != PendingAssignmentCheckState.NONE
        paint.color = context.getColor(
            if (filled) R.color.accent else R.color.secondary_text
        )
        // Alpha is set after the color because setting the color also resets alpha; a disabled
        // view draws at 110 of 255, about 43% opacity.
        paint.alpha = if (isEnabled) 255 else 110
        paint.style = if (filled) Paint.Style.FILL else Paint.Style.STROKE
        paint.strokeWidth = context.dp(1).toFloat()
        canvas.drawRoundRect(
            box,
            context.dp(4).toFloat(),
            context.dp(4).toFloat(),
            paint
        )
        // An unchecked box is only an outline, so nothing else is drawn on it.
        if (!filled) return

        // Partial selection shows a dash, full selection a check mark.
        paint.color = context.getColor(R.color.card_background)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = context.dp(2).toFloat()
        paint.strokeCap = Paint.Cap.ROUND
        if (checkState == PendingAssignmentCheckState.PARTIAL) {
            canvas.drawLine(
                box.left + size * 0.25f,
                box.centerY(),
                box.right - size * 0.25f,
                box.centerY(),
                paint
            )
        } else {
            check.reset()
            // The points are fractions of the box size, so the mark scales with it: from (22%,
            // 52%) down to (43%, 72%), then up to (80%, 30%).
            check.moveTo(box.left + size * 0.22f, box.top + size * 0.52f)
            check.lineTo(box.left + size * 0.43f, box.top + size * 0.72f)
            check.lineTo(box.left + size * 0.80f, box.top + size * 0.30f)
            canvas.drawPath(check, paint)
        }
    }

    override fun onInitializeAccessibilityNodeInfo(
        info: AccessibilityNodeInfo
    ) {
        super.onInitializeAccessibilityNodeInfo(info)
        // The CheckBox class makes screen readers announce a checkbox. PARTIAL is reported as
        // unchecked, and its state is given only in the spoken text.
        info.className = "android.widget.CheckBox"
        info.isCheckable = true
        info.isChecked = checkState == PendingAssignmentCheckState.ALL
        val stateText = context.getString(
            when (checkState) {
                PendingAssignmentCheckState.NONE -> R.string.pending_assignment_check_none
                PendingAssignmentCheckState.PARTIAL -> R.string.pending_assignment_check_partial
                PendingAssignmentCheckState.ALL -> R.string.pending_assignment_check_all
            }
        )
        // The state text follows the existing content description, joined by a full-width comma.
        info.contentDescription = "${contentDescription}，$stateText"
    }
}
