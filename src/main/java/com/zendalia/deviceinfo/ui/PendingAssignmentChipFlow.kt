/*
 * Places children left to right and wraps to a new row when the next child would pass the
 * available width, with one fixed gap between children and between rows. onMeasure stores every
 * child's top-left corner in positions, and onLayout only reads them back. Layout therefore
 * depends on the measure pass that came before it.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup

internal class PendingAssignmentChipFlow(
    context: Context
) : ViewGroup(context) {
    private val positions = mutableListOf<Pair<Int, Int>>()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Each child gets this width as an AT_MOST limit, and the same width decides when a row
        // wraps.
        val availableWidth = (width - paddingLeft - paddingRight).coerceAtLeast(0)
        val gap = context.dp(8)
        var rowX = 0
        var rowY = 0
        var rowHeight = 0
        positions.clear()

        repeat(childCount) { index ->
            val child = getChildAt(index)
            if (child.visibility == GONE) {
                // Placeholder keeps positions aligned with child indexes.
                positions.add(0 to 0)
                return@repeat
            }
            child.measure(
                MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            // Because of rowX > 0, the first child in a row never wraps. Example with a gap of 8
            // and an available width of 300: after a 200-wide child, rowX is 208, so a 100-wide
            // child would reach 308 and moves to the next row.
            if (rowX > 0 && rowX + child.measuredWidth > availableWidth) {
                rowX = 0
                rowY += rowHeight + gap
                rowHeight = 0
            }
            positions.add(paddingLeft + rowX to paddingTop + rowY)
            // rowX includes a trailing gap after each child, so the gap before the next child
            // counts against the row width.
            rowX += child.measuredWidth + gap
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }

        // Height is the last row's top plus its tallest child plus padding; with no visible
        // children it is only the padding.
        setMeasuredDimension(
            resolveSize(width, widthMeasureSpec),
            resolveSize(rowY + rowHeight + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        repeat(childCount) { index ->
            val child = getChildAt(index)
            // getOrElse covers a layout that runs before any measure; such children are placed at
            // 0,0.
            val (childLeft, childTop) = positions.getOrElse(index) { 0 to 0 }
            child.layout(
                childLeft,
                childTop,
                childLeft + child.measuredWidth,
                childTop + child.measuredHeight
            )
        }
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        return LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    }
}
