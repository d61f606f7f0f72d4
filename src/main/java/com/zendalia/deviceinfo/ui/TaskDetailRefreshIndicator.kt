/*
 * A small round dot that shows refresh state. It is green when data is current, red after a
 * failure, and blinks between red and green while loading. showState records the state and sets an
 * accessibility description. updateAnimation recolours the dot and runs the blink only while the
 * view is shown in a visible window. Attaching, window visibility changes and detaching restart or
 * stop that animation.
 */
package com.zendalia.deviceinfo.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View

class TaskDetailRefreshIndicator(context: Context) : View(context) {
    private val dot = GradientDrawable().apply { shape = GradientDrawable.OVAL }
    private var refreshing = false
    private var failed = false
    private var animation: ValueAnimator? = null

    init {
        background = dot
        tag = "task.detail.refresh.indicator"
        visibility = View.GONE
        isClickable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    fun showState(loading: Boolean, error: Boolean) {
        // changed is computed before the fields are overwritten, so repeated calls with the same
        // state leave a running blink alone instead of restarting it.
        val changed = visibility != View.VISIBLE || refreshing != loading || failed != error
        refreshing = loading
        failed = error
        visibility = View.VISIBLE
        contentDescription = if (loading) {
            "后台刷新中"
        } else if (error) {
            "刷新失败"
        } else {
            "数据已更新"
        }
        if (changed) updateAnimation()
    }

    /**
     * Cancels the animator before hiding the dot so the update listener stops recolouring it.
     */
    fun clear() {
        refreshing = false
        failed = false
        animation?.cancel()
        animation = null
        visibility = View.GONE
    }

    private fun updateAnimation() {
        animation?.cancel()
        animation = null
        dot.setColor(if (failed) RED else GREEN)
        // Without a visible window no animator is started. onAttachedToWindow and
        // onWindowVisibilityChanged call back here, which starts it later.
        if (!refreshing || !isShown || windowVisibility != View.VISIBLE) return
        animation = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1_000
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                // Each one-second cycle is red for its first half and green for its second.
                dot.setColor(if (it.animatedFraction < 0.5f) RED else GREEN)
            }
            start()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateAnimation()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        updateAnimation()
    }

    override fun onDetachedFromWindow() {
        animation?.cancel()
        animation = null
        super.onDetachedFromWindow()
    }

    companion object {
        private val GREEN = Color.rgb(65, 222, 137)
        private val RED = Color.rgb(255, 104, 112)
    }
}
