/*
 * Lays out exactly two child views side by side, or puts the second under the first when the row
 * is too narrow. onMeasure sets the stacked flag and the row's size, and onLayout and onDraw read
 * that flag, so they depend on a measure pass having run first. In balanced mode the row is split
 * into two equal columns. endAligned pins the second child to the right edge. A non-null divider
 * color draws a short vertical bar in the middle of a side-by-side row.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import kotlin.math.max

class CustomerCardAdaptiveRow(
    context: Context,
    first: View,
    second: View,
    private val endAligned: Boolean,
    private val gapDp: Int = 8,
    private val balancedColumns: Boolean = false,
    private val dividerColor: Int? = null
) : ViewGroup(context) {
    /**
     * Written only by onMeasure and read by onLayout and onDraw, so a layout uses the decision
     * from the most recent measure.
     */
    private var stacked = false
    private val dividerPaint = Paint().apply { color = dividerColor ?: Color.TRANSPARENT }

    init {
        addView(first)
        addView(second)
        // Drawing stays enabled only when a divider color is given, so onDraw is skipped for rows
        // without a divider.
        setWillNotDraw(dividerColor == null)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val safeWidth = width.coerceAtLeast(0)
        // Children get the inner width as an upper bound and no height limit, so each reports its
        // natural size capped at the row width.
        val exactWidth = MeasureSpec.makeMeasureSpec(safeWidth, MeasureSpec.AT_MOST)
        val exactHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        val first = getChildAt(0)
        val second = getChildAt(1)
        first.measure(exactWidth, exactHeight)
        second.measure(exactWidth, exactHeight)
        val gap = dp(context, gapDp)
        // Put the children under each other when they don't fit side by side.
        stacked = if (balancedColumns) {
            // Balanced mode stacks when the wider child exceeds half of what is left after the
            // gap: with a width of 300 and a gap of 8, a child wider than 146 stacks the row.
            maxOf(first.measuredWidth, second.measuredWidth) > (safeWidth - gap) / 2
        } else {
            // For example, 120 + 8 + 180 = 308 > 300, so the row stacks.
            first.measuredWidth + gap + second.measuredWidth > safeWidth
        }
        val contentWidth = if (stacked) {
            maxOf(first.measuredWidth, second.measuredWidth)
        } else if (balancedColumns) {
            maxOf(first.measuredWidth, second.measuredWidth) * 2 + gap
        } else {
            first.measuredWidth + gap + second.measuredWidth
        }
        val contentHeight = if (stacked) {
            // The dp(context, 2) spacing must match the offset used for secondTop in onLayout.
            first.measuredHeight + dp(context, 2) + second.measuredHeight
        } else {
            maxOf(first.measuredHeight, second.measuredHeight)
        }
        // resolveSize keeps the result within the parent's spec, and minimumHeight sets a floor on
        // the height.
        setMeasuredDimension(
            resolveSize(contentWidth + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(max(minimumHeight, contentHeight + paddingTop + paddingBottom), heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val first = getChildAt(0)
        val second = getChildAt(1)
        val contentHeight = height - paddingTop - paddingBottom

        // Side-by-side children are centred vertically; when stacked, the first sits at the top.
        val firstTop = paddingTop +
            if (stacked) 0 else ((contentHeight - first.measuredHeight) / 2)
        first.layout(
            paddingLeft,
            firstTop,
            paddingLeft + first.measuredWidth,
            firstTop + first.measuredHeight
        )

        // endAligned is checked first, so it also right-aligns the second child when the row is
        // stacked.
        val secondLeft = when {
            endAligned -> width - paddingRight - second.measuredWidth
            stacked -> paddingLeft
            // The second column starts half a content width plus half a gap from the left, which
            // matches the split that onMeasure tested.
            balancedColumns -> paddingLeft + ((width - paddingLeft - paddingRight + dp(context, gapDp)) / 2)
            else -> paddingLeft + first.measuredWidth + dp(context, gapDp)
        }
        val secondTop = paddingTop + if (stacked) {
            first.measuredHeight + dp(context, 2)
        } else {
            (contentHeight - second.measuredHeight) / 2
        }
        second.layout(
            secondLeft,
            secondTop,
            secondLeft + second.measuredWidth,
            secondTop + second.measuredHeight
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (dividerColor == null || stacked) return
        // The bar is 1 dp(context, 1) wide and runs from centerY - half to centerY + half, centred
        // on the content area.
        val x = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val centerY = paddingTop + (height - paddingTop - paddingBottom) / 2f
        val half = dp(context, 9).toFloat()
        canvas.drawRect(x, centerY - half, x + dp(context, 1), centerY + half, dividerPaint)
    }

    override fun generateDefaultLayoutParams(): LayoutParams =
        LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
}
