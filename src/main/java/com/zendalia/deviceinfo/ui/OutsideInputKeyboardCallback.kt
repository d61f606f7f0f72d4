/*
 * Wraps a window's touch callback so that a short tap outside any text field moves focus away from
 * the focused EditText and hides the soft keyboard. Each gesture is tracked from ACTION_DOWN. The
 * focused EditText is remembered only when the touched view does not preserve input, and it is
 * forgotten on movement past the touch slop, on a second pointer or on a cancel. On ACTION_UP the
 * original callback dispatches first, so the tapped view reacts before focus changes. Every other
 * Window.Callback method delegates unchanged to the wrapped callback.
 */
package com.zendalia.deviceinfo.ui

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.zendalia.deviceinfo.R
import kotlin.math.abs

internal class OutsideInputKeyboardCallback(
    private val window: Window,
    private val original: Window.Callback
) : Window.Callback by original {
    private val slop = ViewConfiguration.get(window.context).scaledTouchSlop
    /**
     * The EditText to defocus if the current gesture ends as a tap; null means nothing will be
     * cleared at ACTION_UP.
     */
    private var input: EditText? = null
    private var downX = 0f
    private var downY = 0f
    private var downTime = 0L

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val focused = window.currentFocus as? EditText
                val target = window.decorView.targetAt(event.x.toInt(), event.y.toInt())
                // Touching an enabled focusable EditText or a tagged control keeps the field, so
                // tapping a second field leaves input null and focus simply moves there.
                input = focused?.takeUnless { target.preservesInput() }
                downX = event.rawX
                downY = event.rawY
                downTime = event.eventTime
            }
            MotionEvent.ACTION_MOVE -> {
                if (abs(event.rawX - downX) > slop || abs(event.rawY - downY) > slop) input = null
            }
            MotionEvent.ACTION_POINTER_DOWN,
            MotionEvent.ACTION_CANCEL -> input = null
            MotionEvent.ACTION_UP -> {
                val focused = input
                input = null
                // It counts as a tap only when shorter than the long-press timeout, within slop of
                // the down point, and ending on a view that does not preserve input.
                val clearFocus = focused != null &&
                    event.eventTime - downTime < ViewConfiguration.getLongPressTimeout() &&
                    abs(event.rawX - downX) <= slop &&
                    abs(event.rawY - downY) <= slop &&
                    !window.decorView.targetAt(event.x.toInt(), event.y.toInt()).preservesInput()
                val handled = original.dispatchTouchEvent(event)
                // Focus is changed only if the same field still holds focus or no other EditText
                // took it during dispatch.
                if (clearFocus && focused?.isAttachedToWindow == true &&
                    (focused == window.currentFocus || window.currentFocus !is EditText)
                ) {
                    val token = focused.windowToken
                    val root = window.decorView
                    // Blocking descendants lets the decor view take focus itself without focus
                    // jumping to another child, and the previous setting is restored right after.
                    if (focused == window.currentFocus && root is ViewGroup) {
                        val previousFocusability = root.descendantFocusability
                        root.isFocusableInTouchMode = true
                        root.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                        root.requestFocus()
                        root.descendantFocusability = previousFocusability
                    } else if (focused == window.currentFocus) {
                        // Without a ViewGroup root there is nothing to hand focus to, so the field
                        // just clears its own focus.
                        focused.clearFocus()
                    }
                    window.context.getSystemService(InputMethodManager::class.java)
                        ?.hideSoftInputFromWindow(token, 0)
                }
                return handled
            }
        }
        return original.dispatchTouchEvent(event)
    }

    /**
     * Returns the deepest shown view whose visible rect contains the point, or null when this view
     * does not contain it. Children are checked last to first, so views drawn on top win.
     */
    private fun View.targetAt(x: Int, y: Int): View? {
        val bounds = Rect()
        if (!isShown || !getGlobalVisibleRect(bounds) || !bounds.contains(x, y)) return null
        if (this is ViewGroup) {
            for (index in childCount - 1 downTo 0) {
                getChildAt(index).targetAt(x, y)?.let { return it }
            }
        }
        return this
    }

    /**
     * Walks from the view up through its parents and returns true when any of them is an enabled
     * focusable EditText or has the preserve tag set to true; a null view preserves nothing.
     */
    private fun View?.preservesInput(): Boolean {
        var current = this@preservesInput
        while (current != null) {
            if (current is EditText && current.isEnabled && current.isFocusable) return true
            if (current.getTag(R.id.keyboard_preserve_input_focus) == true) return true
            current = current.parent as? View
        }
        return false
    }
}
