/*
 * A ScrollView that caps its measured height at maximumHeight, so taller content scrolls; the
 * default Integer.MAX_VALUE leaves measuring unchanged.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.View
import android.widget.ScrollView

internal class BoundedMessageScroll(context: Context) : ScrollView(context) {
    var maximumHeight: Int = Integer.MAX_VALUE

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (maximumHeight == Integer.MAX_VALUE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // Never grow beyond maximumHeight; taller content scrolls instead.
        val incomingHeight = if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            maximumHeight
        } else {
            View.MeasureSpec.getSize(heightMeasureSpec)
        }
        super.onMeasure(
            widthMeasureSpec,
            View.MeasureSpec.makeMeasureSpec(minOf(maximumHeight, incomingHeight), View.MeasureSpec.AT_MOST)
        )
    }
}
