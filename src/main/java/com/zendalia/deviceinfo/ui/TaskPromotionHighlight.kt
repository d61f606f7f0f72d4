/*
 * Briefly tints the card of a task after the list refreshes, to point the user at it. request
 * records the task key. Each afterRefresh then waits for the next pre-draw, finds the container
 * tagged with that key, and scrolls it on screen. It paints its last child for one second and then
 * restores the original background. clear bumps generation, so any listener or timer from an
 * earlier request quits.
 */
package com.zendalia.deviceinfo.ui

import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.core.view.OneShotPreDrawListener

internal class TaskPromotionHighlight(
    private val root: View,
    private val visible: () -> Boolean
) {
    private var key: String? = null
    private var requestedAt = 0L
    private var until = 0L
    private var generation = 0L
    private var expiry: Runnable? = null
    private var surface: View? = null
    private var original: Drawable? = null
    private var applied: Drawable? = null

    fun request(taskKey: String) {
        clear()
        if (taskKey.isBlank() || !visible()) return
        key = taskKey
        requestedAt = SystemClock.uptimeMillis()
    }

    fun afterRefresh(taskKeys: Set<String>) {
        val taskKey = key ?: return
        val now = SystemClock.uptimeMillis()
        // Gives up if the view is hidden, 30 seconds have passed since request, or a started
        // highlight has already run out (until is nonzero and not after now).
        if (!visible() || now - requestedAt > 30_000L || until in 1L..now) {
            clear()
            return
        }
        if (!taskKeys.contains(taskKey)) {
            clear()
            return
        }
        val revision = generation
        OneShotPreDrawListener.add(root) {
            if (revision != generation || key != taskKey || !visible()) return@add
            val stage = root.findViewWithTag<ViewGroup>("pending.task.$taskKey") ?: return@add
            val card = stage.getChildAt(stage.childCount - 1)
            if (card == null || !card.isShown) return@add
            // Only the first successful draw scrolls and starts the one-second timer. Later
            // refreshes keep painting until that deadline.
            if (until == 0L) {
                stage.requestRectangleOnScreen(
                    Rect(0, 0, stage.width, stage.height),
                    true
                )
                until = SystemClock.uptimeMillis() + 1_000L
                expiry = Runnable { if (revision == generation) clear() }
                root.postDelayed(expiry, 1_000L)
            }
            if (SystemClock.uptimeMillis() >= until) clear() else paint(card)
        }
        root.invalidate()
    }

    private fun paint(card: View) {
        if (surface === card && card.background === applied) return
        restore()
        surface = card
        original = card.background
        // Works on a mutated copy so shared drawable state is untouched. A GradientDrawable keeps
        // its shape and gets the new fill; any other background becomes a flat color.
        applied = (original?.constantState?.newDrawable()?.mutate() as? GradientDrawable)?.apply {
            setColor(COLOR)
        } ?: ColorDrawable(COLOR)
        card.background = applied
    }

    fun clear() {
        generation += 1L
        expiry?.let(root::removeCallbacks)
        expiry = null
        restore()
        key = null
        until = 0L
    }

    private fun restore() {
        // Restores only if the background is still ours, so a background set since then is kept.
        surface?.let { if (it.background === applied) it.background = original }
        surface = null
        original = null
        applied = null
    }

    companion object {
        const val COLOR = 0xffeaf4ff.toInt()
    }
}
