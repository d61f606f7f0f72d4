/*
 * A ScrollView that caps its height by the screen height and scrolls anything taller.
 */
package com.zendalia.deviceinfo.quickadd

import android.content.Context
import android.view.View
import android.widget.ScrollView
import com.zendalia.deviceinfo.ui.dp
import kotlin.math.min

internal class ConfirmationScroll(context: Context) : ScrollView(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val screen = resources.displayMetrics.heightPixels
        // Cap the height at the screen height minus 210dp, but never below 80dp.
        val natural = (screen - context.dp(210)).coerceAtLeast(context.dp(80))
        // An UNSPECIFIED parent is ignored. For example, a 2000px screen at density 2 gives 1580,
        // and an AT_MOST 1200 spec yields AT_MOST 1200.
        super.onMeasure(
            widthMeasureSpec,
            View.MeasureSpec.makeMeasureSpec(min(
                natural,
                if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) natural
                else View.MeasureSpec.getSize(heightMeasureSpec)
            ), View.MeasureSpec.AT_MOST)
        )
    }
}
