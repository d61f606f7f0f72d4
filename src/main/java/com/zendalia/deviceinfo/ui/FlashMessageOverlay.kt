/*
 * Short messages that float near the top of a page. Messages queue and show one at a time, each
 * for durationMillis. A message that arrives while another shows cuts that one short, but never
 * before it has stood minimumDisplayMillis. A keyed message replaces a waiting or showing message
 * with the same key, and dismissMessage takes it away early. The card sits topOffset below the top
 * of the page it belongs to. The overlay lets touches through to the views underneath.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

class FlashMessageOverlay(
    context: Context,
    private val page: View,
    private val topOffset: () -> Int,
) : FrameLayout(context) {
    private class Message(
        val text: String,
        val type: MessageType,
        val durationMillis: Long,
        val minimumDisplayMillis: Long,
        val key: String?,
    )

    private val queue = ArrayDeque<Message>()
    private var showing: Message? = null
    private var shownAt = 0L
    private val icon = ImageView(context)
    private val label = TextView(context).apply {
        textSize = 14f
        setTextColor(context.getColor(R.color.primary_text))
    }
    private val card = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(14), dp(10), dp(14), dp(10))
        elevation = dp(6).toFloat()
        visibility = GONE
        addView(icon, LinearLayout.LayoutParams(dp(20), dp(20)))
        addView(label, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(10) })
    }
    private val advance = Runnable { showNext() }

    init {
        addView(card, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
    }

    fun showMessage(
        text: String,
        type: MessageType,
        durationMillis: Long = DEFAULT_DURATION_MILLIS,
        minimumDisplayMillis: Long = DEFAULT_MINIMUM_DISPLAY_MILLIS,
        key: String? = null,
    ) {
        val message = Message(text, type, durationMillis, minimumDisplayMillis, key)
        if (key != null) {
            queue.removeAll { it.key == key }
            if (showing?.key == key) {
                // Same key on screen: the text is updated in place and its time starts again.
                display(message)
                return
            }
        }
        queue.addLast(message)
        val current = showing
        if (current == null) {
            showNext()
        } else {
            removeCallbacks(advance)
            val shownFor = SystemClock.uptimeMillis() - shownAt
            val wait = minOf(current.durationMillis, current.minimumDisplayMillis) - shownFor
            postDelayed(advance, wait.coerceAtLeast(0))
        }
    }

    /** Shows a keyed message and says whether it could: false while the overlay is not on screen. */
    fun tryShowMessage(text: String, type: MessageType, key: String): Boolean {
        if (!isAttachedToWindow) return false
        showMessage(text, type, key = key)
        return true
    }

    fun dismissMessage(key: String) {
        queue.removeAll { it.key == key }
        if (showing?.key == key) {
            removeCallbacks(advance)
            showNext()
        }
    }

    /** Drops every message and pending timer; the overlay can still be used afterwards. */
    fun release() {
        removeCallbacks(advance)
        queue.clear()
        showing = null
        card.visibility = GONE
    }

    private fun showNext() {
        removeCallbacks(advance)
        val next = queue.removeFirstOrNull()
        if (next == null) {
            showing = null
            card.visibility = GONE
            return
        }
        display(next)
    }

    private fun display(message: Message) {
        removeCallbacks(advance)
        showing = message
        shownAt = SystemClock.uptimeMillis()
        val type = message.type
        label.text = message.text
        icon.setImageResource(type.iconRes)
        icon.imageTintList = ColorStateList.valueOf(context.getColor(type.iconColorRes))
        card.background = BusinessVisualStyle.createSurface(context, type.backgroundColorRes, 8, type.borderColorRes)
        card.contentDescription = message.text
        (card.layoutParams as LayoutParams).topMargin = pageTop() + topOffset()
        card.visibility = VISIBLE
        card.requestLayout()
        postDelayed(advance, message.durationMillis)
    }

    /** Where the page's top edge lies inside this overlay, zero when either is not placed yet. */
    private fun pageTop(): Int {
        if (!isAttachedToWindow || !page.isAttachedToWindow) return 0
        val own = IntArray(2).also(::getLocationInWindow)
        val other = IntArray(2).also(page::getLocationInWindow)
        return (other[1] - own[1]).coerceAtLeast(0)
    }

    private companion object {
        const val DEFAULT_DURATION_MILLIS = 2_500L
        const val DEFAULT_MINIMUM_DISPLAY_MILLIS = 800L
    }
}
