/*
 * Shrinks a page title bar as the page scrolls, from the expanded height of 58 dp (converted by
 * context.dp) down to 70% of that. consumeScroll clamps the scroll offset to the collapse
 * distance, sets the bar height, and passes the compact progress from 0 to 1 to the bar. It
 * returns the part of the offset that the header absorbed. reset restores full height and zero
 * progress.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.ViewGroup

internal class DeliveryHeaderCompactController(
    context: Context,
    private val titleBar: PageTitleBar,
) {
    private val expandedHeight = context.dp(58)
    /**
     * For example, 116 px expanded gives 81 px compact (81.2 truncated), which leaves 35 px of
     * collapse distance.
     */
    private val compactHeight = (expandedHeight * COMPACT_HEIGHT_RATIO).toInt()
    /**
     * Kept at least 1 so that the progress division never divides by zero.
     */
    private val collapseDistance = (expandedHeight - compactHeight).coerceAtLeast(1)

    fun consumeScroll(scrollOffset: Int): Int {
        // A negative offset becomes 0 and any offset past the distance stops at it, so progress
        // stays between 0 and 1.
        val offset = scrollOffset.coerceIn(0, collapseDistance)
        val progress = offset.toFloat() / collapseDistance
        updateTitleHeight(expandedHeight - offset)
        titleBar.setCompactProgress(progress)
        return offset
    }

    fun reset() {
        updateTitleHeight(expandedHeight)
        titleBar.setCompactProgress(0f)
    }

    private fun updateTitleHeight(height: Int) {
        // Skips equal heights, because assigning layoutParams requests a new layout.
        if (titleBar.layoutParams.height == height) return
        titleBar.layoutParams = titleBar.layoutParams.apply { this.height = height }
    }

    private companion object {
        const val COMPACT_HEIGHT_RATIO = 0.70f
    }
}
