/*
 * Vertical two-line header for pull-to-refresh, with a bold state hint above a smaller
 * last-refresh line. update() receives the current pull height and state. It makes the header's
 * height follow the pull by rewriting its layout params, and it swaps the hint text to match the
 * state.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

/**
 * Pull-to-refresh status showing the current refresh state and the last refresh time.
 */
class PagePullRefreshIndicator(
    context: Context
) : LinearLayout(context) {

    private val stateLabel = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 14f
        setTextColor(context.getColor(R.color.delivery_control_navy))
        setTypeface(typeface, Typeface.BOLD)
    }
    private val timeLabel = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 12f
        setTextColor(context.getColor(R.color.secondary_text))
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(16), dp(6), dp(16), dp(6))
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        // The labels are cut off while the header is shorter than its content, which happens
        // partway through a pull.
        clipChildren = true
        addView(stateLabel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(
            timeLabel,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(2)
            }
        )
    }

    /**
     * Does nothing until the view has layout params. A new height is written back only when it
     * differs, so repeated identical heights don't request a layout each time.
     */
    fun update(visibleHeight: Int, state: PullRefreshState, lastRefreshTime: String) {
        (layoutParams ?: return).let { params ->
            if (params.height != visibleHeight) {
                params.height = visibleHeight
                layoutParams = params
            }
        }
        // Every state other than READY and REFRESHING shows the pull hint.
        stateLabel.setText(
            when (state) {
                PullRefreshState.READY -> R.string.delivery_release_refresh_hint
                PullRefreshState.REFRESHING -> R.string.delivery_refreshing_hint
                else -> R.string.delivery_pull_refresh_hint
            }
        )
        timeLabel.text = context.getString(R.string.delivery_last_refresh_time, lastRefreshTime)
        // At height zero the header is hidden but still takes part in layout.
        visibility = if (visibleHeight > 0) VISIBLE else INVISIBLE
    }
}
