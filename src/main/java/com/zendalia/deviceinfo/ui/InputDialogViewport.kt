/*
 * Keeps a dialog visible above the on-screen keyboard by moving and shrinking its window. When the
 * card attaches, the code saves the window's original gravity, y and height. It then listens for
 * layout and inset changes on the card and on the host activity. Each change calls schedule, which
 * runs update. When more than dp(100) of the display bottom is hidden, update pins the window
 * top-center with a clamped height. restore puts the saved values back and runs only after update
 * has set avoiding.
 */
package com.zendalia.deviceinfo.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.LinearLayout
import kotlin.math.max
import kotlin.math.min

/**
 * Keeps a dialog card inside the smallest visible viewport while the keyboard
 * is open.  Dialogs are centered in the visible region and fully restored when
 * the keyboard disappears.
 */
internal class InputDialogViewport(
    private val dialog: Dialog,
    private val card: LinearLayout,
    private val form: FocusedInputAwareScrollView,
    private val restoreInputHeight: () -> Unit,
) : View.OnAttachStateChangeListener {

    /**
     * Reused by every update pass as the output of getWindowVisibleDisplayFrame.
     */
    private val frame = Rect()
    private val host = dialog.context.findHostActivity()
    private var insetProbe: View? = null
    private var originalGravity = Gravity.CENTER
    private var originalY = 0
    private var originalHeight = ViewGroup.LayoutParams.WRAP_CONTENT
    /**
     * True only between an update that resized the window and the next restore, so closed-keyboard
     * passes don't call restoreInputHeight or rewrite attributes again and again.
     */
    private var avoiding = false
    private val resize = Runnable { update() }
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { schedule() }

    init {
        card.addOnAttachStateChangeListener(this)
    }

    override fun onViewAttachedToWindow(view: View) {
        val window = dialog.window ?: return
        window.installOutsideInputKeyboardDismissal()
        originalGravity = window.attributes.gravity
        originalY = window.attributes.y
        originalHeight = window.attributes.height
        avoiding = false
        view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        view.setOnApplyWindowInsetsListener { _, insets -> schedule(); insets }
        // A zero-size view is added to the host activity's content so inset changes delivered to
        // that window also call schedule; with no host activity there is no probe.
        insetProbe = (host?.findViewById<View>(android.R.id.content) as? ViewGroup)?.let { root ->
            View(dialog.context).apply {
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                setOnApplyWindowInsetsListener { _, insets -> schedule(); insets }
                root.addView(this, ViewGroup.LayoutParams(0, 0))
                requestApplyInsets()
            }
        }
        // The host decor's layout changes also call schedule.
        host?.window?.decorView?.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
        schedule()
    }

    override fun onViewDetachedFromWindow(view: View) {
        // Removes everything the attach step installed, then returns the window to its saved
        // attributes.
        view.removeCallbacks(resize)
        if (view.viewTreeObserver.isAlive) view.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        view.setOnApplyWindowInsetsListener(null)
        host?.window?.decorView?.viewTreeObserver?.let {
            if (it.isAlive) it.removeOnGlobalLayoutListener(layoutListener)
        }
        insetProbe?.let { probe ->
            probe.setOnApplyWindowInsetsListener(null)
            (probe.parent as? ViewGroup)?.removeView(probe)
        }
        insetProbe = null
        restore()
    }

    private fun schedule() {
        // Any pending passes are dropped first, so a burst of events leaves one immediate pass and
        // one more 450 ms later that sees the layout after it has settled.
        card.removeCallbacks(resize)
        card.post(resize)
        card.postDelayed(resize, 450L)
    }

    private fun update() {
        if (!card.isAttachedToWindow || card.windowVisibility != View.VISIBLE || card.width == 0 || !dialog.isShowing) return
        val window = dialog.window ?: return
        // With no host activity, the visible frame is read from the card itself.
        val decor = host?.window?.decorView ?: card
        decor.getWindowVisibleDisplayFrame(frame)
        if (frame.isEmpty) return
        val displayBounds = if (Build.VERSION.SDK_INT >= 30) {
            window.windowManager.currentWindowMetrics.bounds
        } else {
            Rect(0, 0, card.resources.displayMetrics.widthPixels, card.resources.displayMetrics.heightPixels)
        }
        val imeBottom = if (Build.VERSION.SDK_INT >= 30) {
            listOfNotNull(card.rootWindowInsets, host?.window?.decorView?.rootWindowInsets)
                .maxOfOrNull { if (it.isVisible(WindowInsets.Type.ime())) it.getInsets(WindowInsets.Type.ime()).bottom else 0 } ?: 0
        } else 0
        // Either the IME inset or the gap below the visible frame counts as hidden. Display bottom
        // 2400 with frame bottom 1500 gives 900, which exceeds dp(100) at usual densities.
        val nonVisibleBottom = max(imeBottom, displayBounds.bottom - frame.bottom)
        val keyboardOpen = nonVisibleBottom > card.context.dp(100)
        if (!keyboardOpen) return restore()

        val naturalHeight = naturalCardHeight()
        val margin = card.context.dp(8)
        // Example with margin 22 and frame.top 80: top is 102. rawBottom 1500 gives bottom 1478
        // and viewportHeight 1376. A natural height of 800 fits, so centeredFrameTop is
        // 102+288=390 and targetY is 310.
        val top = max(frame.top, displayBounds.top) + margin
        val rawBottom = min(frame.bottom, if (imeBottom > 0) displayBounds.bottom - imeBottom else displayBounds.bottom)
        val bottom = rawBottom - margin
        val viewportHeight = (bottom - top).coerceAtLeast(1)
        val height = naturalHeight.coerceAtMost(viewportHeight)
        val centeredFrameTop = top + ((viewportHeight - height) / 2)
        val targetY = (centeredFrameTop - frame.top).coerceAtLeast(0)
        val params = window.attributes
        avoiding = true
        // Setting attributes triggers a new layout and another schedule, so skipping unchanged
        // values stops the loop. `or` binds tighter than `==` here.
        if (params.height == height && params.gravity == Gravity.TOP or Gravity.CENTER_HORIZONTAL && params.y == targetY) return
        params.height = height
        params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        params.y = targetY
        window.attributes = params
        form.ensureFocusedInputVisible()
    }

    /**
     * Uses the form's content height instead of its own, which may already be clamped. The result
     * is the height the card wants before any shrinking, and it is never below 1.
     */
    private fun naturalCardHeight(): Int {
        var height = card.paddingTop + card.paddingBottom
        for (i in 0 until card.childCount) {
            val child = card.getChildAt(i)
            if (child.visibility == View.GONE) continue
            val params = child.layoutParams as? ViewGroup.MarginLayoutParams
            val margins = (params?.topMargin ?: 0) + (params?.bottomMargin ?: 0)
            height += margins + if (child === form) {
                (form.getChildAt(0)?.measuredHeight ?: 0) + form.paddingTop + form.paddingBottom
            } else {
                child.measuredHeight
            }
        }
        return height.coerceAtLeast(1)
    }

    /**
     * Unwraps ContextWrapper layers until it reaches an Activity; returns null if none is found.
     */
    private fun Context.findHostActivity(): Activity? {
        var current = this
        while (current is ContextWrapper) {
            if (current is Activity) return current
            val base = current.baseContext
            // A wrapper that returns itself as base would loop forever.
            if (base === current) break
            current = base
        }
        return current as? Activity
    }

    private fun restore() {
        if (!avoiding) return
        avoiding = false
        // The input height is restored before the window so the next layout uses the original
        // sizes.
        restoreInputHeight()
        dialog.window?.let { window ->
            val params = window.attributes
            params.gravity = originalGravity
            params.y = originalY
            params.height = originalHeight
            window.attributes = params
            form.ensureFocusedInputVisible()
        }
    }
}
