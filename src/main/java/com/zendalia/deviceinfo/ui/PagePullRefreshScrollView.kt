/*
 * Scroll view that turns a downward drag at scroll offset zero into a pull-to-refresh height,
 * which it reports through callbacks. dispatchTouchEvent sees each gesture before the children do.
 * Once the finger has moved down past the slop at the top, it claims the gesture, cancels child
 * presses and adds a damped share of each move to pullHeight. On release the height either settles
 * back to zero or, past the threshold, starts a refresh that holds the height at the threshold
 * until finishRefresh. Every height change, from a finger or an animation, goes through
 * updatePullHeight.
 */
package com.zendalia.deviceinfo.ui

import android.animation.ValueAnimator
import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import kotlin.math.roundToInt

/**
 * Content-page scroller that turns a downward pull at the top into pull-to-refresh.
 *
 * Once the finger is moving down from scroll offset zero, this view owns the gesture and reports
 * a resisted pull height instead of scrolling.
 */
class PagePullRefreshScrollView(
    context: Context
) : FocusedInputAwareScrollView(context) {

    /** Current pull distance already after the downward resistance has been applied. */
    val currentPullHeight: Int
        get() = pullHeight

    /** Current semantic state derived from the pull distance and refresh lifecycle. */
    val currentRefreshState: PullRefreshState
        get() = when {
            // Refreshing outranks height, so the climb to the threshold in beginRefresh reports
            // REFRESHING. After finishRefresh, the settle back to zero is reported by height
            // alone.
            isRefreshing -> PullRefreshState.REFRESHING
            pullHeight >= refreshThreshold -> PullRefreshState.READY
            pullHeight > 0 -> PullRefreshState.PULLING
            else -> PullRefreshState.IDLE
        }

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val refreshThreshold = dp(REFRESH_THRESHOLD_DP)
    private val maximumPullHeight = dp(MAXIMUM_PULL_HEIGHT_DP)
    private var onPullChanged: (Int, PullRefreshState) -> Unit = { _, _ -> }
    private var onRefresh: () -> Unit = {}
    /**
     * When unset, vertical scroll positions are clamped only at zero.
     */
    private var maximumScrollProvider: (() -> Int)? = null
    private var downY = 0f
    private var lastY = 0f
    private var pullHeight = 0
    private var isPullGesture = false
    private var isRefreshing = false
    /**
     * At most one settle animation is kept; a new animation or a new touch cancels it.
     */
    private var settleAnimator: ValueAnimator? = null

    /**
     * Sets the listeners for pull height changes and for the start of a refresh.
     */
    fun setPullRefreshCallbacks(
        onPullChanged: (Int, PullRefreshState) -> Unit,
        onRefresh: () -> Unit
    ) {
        this.onPullChanged = onPullChanged
        this.onRefresh = onRefresh
    }

    /**
     * Supplies the upper bound that vertical scroll positions are clamped to.
     */
    fun setMaximumScrollProvider(provider: () -> Int) {
        maximumScrollProvider = provider
    }

    override fun scrollTo(x: Int, y: Int) {
        super.scrollTo(x, y.constrainVerticalScroll())
    }

    override fun onOverScrolled(
        scrollX: Int,
        scrollY: Int,
        clampedX: Boolean,
        clampedY: Boolean
    ) {
        // If the provider clamps the offset, the base class is told the vertical scroll was
        // clamped.
        val constrainedScrollY = scrollY.constrainVerticalScroll()
        super.onOverScrolled(
            scrollX,
            constrainedScrollY,
            clampedX,
            clampedY || constrainedScrollY != scrollY
        )
    }

    private fun Int.constrainVerticalScroll(): Int {
        // A negative maximum becomes 0, and with no provider the bound is Int.MAX_VALUE. For
        // example, with a maximum of 600, y = -5 gives 0 and y = 900 gives 600.
        val maximum = maximumScrollProvider?.invoke()?.coerceAtLeast(0) ?: Int.MAX_VALUE
        return coerceIn(0, maximum)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Each new touch resets the gesture and stops a running settle, leaving the height
                // wherever the animation was.
                downY = event.y
                lastY = event.y
                isPullGesture = false
                settleAnimator?.cancel()
            }
            MotionEvent.ACTION_MOVE -> {
                // deltaY is measured from the previous move, while the slop check uses the total
                // distance from the down point.
                val deltaY = event.y - lastY
                lastY = event.y
                val startedPullingDown = event.y - downY > touchSlop
                // A pull starts only on a downward move once the total exceeds the slop, and never
                // while refreshing. Once started, it continues for upward moves too, so dragging
                // back up shrinks the height toward 0.
                if (!isRefreshing && scrollY == 0 && (isPullGesture || deltaY > 0f && startedPullingDown)) {
                    if (!isPullGesture) {
                        isPullGesture = true
                        // Done only once, so a button pressed at the start of the drag cannot fire
                        // when the finger lifts.
                        cancelCurrentChildGesture(event)
                    }
                    // Example: with pullHeight 40 and a 50 px move, the result is 40 + 26 = 66,
                    // which is then clamped to 0..maximumPullHeight.
                    val nextHeight = pullHeight + deltaY * PULL_RESISTANCE
                    updatePullHeight(nextHeight.roundToInt().coerceIn(0, maximumPullHeight))
                    // Keeps ancestors such as a pager from intercepting the rest of the pull.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    // Returning before super keeps the move from also scrolling the content.
                    return true
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // Up and cancel events that end a pull are consumed here and never reach the base
                // scroller.
                if (isPullGesture) {
                    finishPullGesture()
                    isPullGesture = false
                    return true
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    /** Cancels any child press/click so a vertical refresh gesture cannot trigger buttons. */
    private fun cancelCurrentChildGesture(sourceEvent: MotionEvent) {
        // Only a copy is sent through the base dispatch, which leaves the original event intact,
        // and the copy is recycled afterward.
        val cancellation = MotionEvent.obtain(sourceEvent)
        cancellation.action = MotionEvent.ACTION_CANCEL
        super.dispatchTouchEvent(cancellation)
        cancellation.recycle()
    }

    /** Returns the page content to rest after its refresh has completed. */
    fun finishRefresh() {
        if (!isRefreshing) return
        isRefreshing = false
        animatePullHeight(0)
    }

    /** Use the same refresh transition as a user pull; ignored while data is already loading. */
    fun beginRefresh(): Boolean {
        // A second call while loading returns false without firing onRefresh again.
        if (isRefreshing) return false
        isRefreshing = true
        // The height animates to the threshold while onRefresh runs, and the caller must later
        // call finishRefresh to bring it back to zero.
        animatePullHeight(refreshThreshold)
        onRefresh()
        return true
    }

    private fun finishPullGesture() {
        // Releasing at or above the threshold refreshes; below it, the height springs back to
        // zero.
        if (pullHeight >= refreshThreshold) {
            beginRefresh()
        } else {
            animatePullHeight(0)
        }
    }

    private fun animatePullHeight(targetHeight: Int) {
        settleAnimator?.cancel()
        // The animation starts from the current pullHeight, so an interrupted settle continues
        // from wherever it stopped.
        settleAnimator = ValueAnimator.ofInt(pullHeight, targetHeight).apply {
            duration = SETTLE_ANIMATION_DURATION_MS
            interpolator = DecelerateInterpolator()
            addUpdateListener { updatePullHeight(it.animatedValue as Int) }
            start()
        }
    }

    private fun updatePullHeight(height: Int) {
        pullHeight = height
        // The state is computed after the height is stored, so listeners always receive a matching
        // height and state.
        onPullChanged(height, currentRefreshState)
    }

    private companion object {
        /** Pull distance at which releasing starts a refresh. */
        const val REFRESH_THRESHOLD_DP = 72

        /** Upper limit of the pull distance. */
        const val MAXIMUM_PULL_HEIGHT_DP = 112

        /** Fraction of the finger movement applied to the pull distance. */
        const val PULL_RESISTANCE = 0.52f

        /** Duration of the settle animation. */
        const val SETTLE_ANIMATION_DURATION_MS = 220L
    }
}
