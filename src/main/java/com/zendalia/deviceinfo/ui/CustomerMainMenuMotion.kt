/*
 * Drives a bottom menu view and an optional action bar from a CustomerBottomMenuState, using a
 * reveal fraction from 0 (hidden) to 1 (shown). When actions are visible and not expanded, the
 * menu's target visibility is GONE; otherwise it is the visibility requested from outside. The
 * change is animated only when the expanded flag toggles while actions stay visible; every other
 * change snaps. Geometry is recomputed from the current reveal on every layout change, animation
 * frame and state change.
 */
package com.zendalia.deviceinfo.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Rect
import android.view.View
import android.view.animation.DecelerateInterpolator

internal class CustomerMainMenuMotion(private val menu: View, private val applyVisibility: (Int) -> Unit) {
    private var state = CustomerBottomMenuState()
    private var requestedVisibility = View.VISIBLE
    private var reveal = 1f
    private var animator: ValueAnimator? = null

    init {
        menu.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> applyGeometry() }
        menu.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) = reconcile(animate = false)
            override fun onViewDetachedFromWindow(view: View) = cancelAnimation()
        })
    }

    fun update(next: CustomerBottomMenuState) {
        if (next == state) return
        val previous = state
        // A bar that is no longer tracked would otherwise keep its last offset.
        if (previous.actionBar !== next.actionBar) previous.actionBar?.translationY = 0f
        state = next
        val contextChanged = previous.actionsVisible && next.actionsVisible && previous.expanded != next.expanded
        reconcile(animate = contextChanged)
    }

    fun setRequestedVisibility(visibility: Int) {
        requestedVisibility = visibility
        reconcile(animate = false)
    }

    private fun reconcile(animate: Boolean) {
        val targetVisibility = if (state.actionsVisible && !state.expanded) View.GONE else requestedVisibility
        val targetReveal = if (targetVisibility == View.VISIBLE) 1f else 0f
        cancelAnimation()
        // The menu is made visible for the slide so it is drawn while it moves; its final
        // visibility is applied only when the animation ends.
        if (animate && requestedVisibility == View.VISIBLE && menu.isAttachedToWindow && reveal != targetReveal) {
            applyVisibility(View.VISIBLE)
            applyGeometry()
            val running = ValueAnimator.ofFloat(reveal, targetReveal).apply {
                duration = 240
                interpolator = DecelerateInterpolator()
                addUpdateListener { reveal = it.animatedValue as Float; applyGeometry() }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // cancel() also calls onAnimationEnd, and cancelAnimation clears the field
                        // first, so a superseded animator returns here and cannot overwrite newer
                        // state.
                        if (this@CustomerMainMenuMotion.animator !== animation) return
                        this@CustomerMainMenuMotion.animator = null
                        reveal = targetReveal
                        applyVisibility(targetVisibility)
                        applyGeometry()
                    }
                })
            }
            animator = running
            running.start()
        } else {
            reveal = targetReveal
            applyVisibility(targetVisibility)
            applyGeometry()
        }
    }

    private fun applyGeometry() {
        // distance is the menu height plus dp(8), so the menu and bar move together by the same
        // amount.
        val distance = menu.height + menu.context.dp(8)
        state.actionBar?.translationY = if (state.actionsVisible) -distance * reveal else 0f
        val offset = if (state.actionsVisible) distance * (1f - reveal) else 0f
        menu.translationY = offset
        menu.clipBounds = if (state.actionsVisible && reveal < 1f) {
            // With height 120 and distance 136, reveal 0.5 gives offset 68 and a clip height of
            // 52; reveal 0 gives offset 136, which clamps to 0.
            Rect(0, 0, menu.width, (menu.height - offset).toInt().coerceAtLeast(0))
        } else null
    }

    private fun cancelAnimation() {
        animator?.let { running ->
            animator = null
            running.cancel()
        }
    }
}
