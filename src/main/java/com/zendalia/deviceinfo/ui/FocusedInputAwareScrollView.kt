/*
 * Scroll view that keeps the focused text input in sight. When an input inside it takes focus, or
 * the view gets shorter (the keyboard resized the window), it scrolls just far enough that the
 * input and inputMarginDp below it are visible. Owners call ensureFocusedInputVisible after they
 * change the layout themselves.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ScrollView

/**
 * followFocus false leaves focus changes alone; size changes and explicit calls still scroll.
 */
open class FocusedInputAwareScrollView(
    context: Context,
    private val inputMarginDp: Int = 16,
    private val followFocus: Boolean = true,
) : ScrollView(context) {
    private val focusListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus ->
        if (followFocus && newFocus is EditText && isDescendant(newFocus)) {
            post { ensureFocusedInputVisible() }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnGlobalFocusChangeListener(focusListener)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalFocusChangeListener(focusListener)
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only a shrink can hide the input; growing never does.
        if (oldh > 0 && h < oldh) post { ensureFocusedInputVisible() }
    }

    /** Scrolls the least distance that shows the focused input with its margin; else does nothing. */
    fun ensureFocusedInputVisible() {
        val input = findFocus() as? EditText ?: return
        if (height == 0) return
        val rect = Rect()
        input.getDrawingRect(rect)
        offsetDescendantRectToMyCoords(input, rect)
        val margin = dp(inputMarginDp)
        val visibleTop = scrollY + paddingTop
        val visibleBottom = scrollY + height - paddingBottom
        val target = when {
            rect.bottom + margin > visibleBottom -> scrollY + (rect.bottom + margin - visibleBottom)
            rect.top < visibleTop -> scrollY - (visibleTop - rect.top)
            else -> return
        }
        smoothScrollTo(scrollX, target.coerceAtLeast(0))
    }

    private fun isDescendant(view: View): Boolean {
        var parent = view.parent
        while (parent != null) {
            if (parent === this) return true
            parent = parent.parent
        }
        return false
    }
}
