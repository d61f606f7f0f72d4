/*
 * FlashMessageOverlay for screens where dialogs and sheets may be open: the messages live in a
 * window of their own, added above the activity's other windows on first use, so they stay in
 * sight over an open dialog. The window takes no touches or focus. release removes it.
 */
package com.zendalia.deviceinfo.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

class DialogFlashMessageBar(private val context: Context) {
    private var root: FrameLayout? = null
    private var overlay: FlashMessageOverlay? = null

    /** Returns false, showing nothing, when there is no live activity window to float over. */
    fun show(text: String, type: MessageType, key: String? = null): Boolean {
        val target = attach() ?: return false
        target.showMessage(text, type, key = key)
        return true
    }

    fun dismissMessage(key: String) {
        overlay?.dismissMessage(key)
    }

    fun release() {
        overlay?.release()
        root?.let { view ->
            if (view.isAttachedToWindow) (view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeViewImmediate(view)
        }
        root = null
        overlay = null
    }

    private fun attach(): FlashMessageOverlay? {
        overlay?.let { return it }
        val activity = context.findActivity() ?: return null
        if (activity.isFinishing || activity.isDestroyed) return null
        val token = activity.window?.decorView?.takeIf { it.isAttachedToWindow }?.windowToken ?: return null
        val frame = FrameLayout(activity)
        val messages = FlashMessageOverlay(activity, frame) { frame.dp(TOP_OFFSET_DP) }
        frame.addView(messages, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            marginStart = frame.dp(16)
            marginEnd = frame.dp(16)
        })
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP
            this.token = token
        }
        activity.windowManager.addView(frame, params)
        root = frame
        overlay = messages
        return messages
    }

    private fun Context.findActivity(): Activity? = when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }

    private companion object {
        const val TOP_OFFSET_DP = 48
    }
}
