/*
 * Builds a tappable control made of an icon and a caption, with a minimum touch size, and reports
 * it to accessibility services as a single button. The constructor builds the layout once and then
 * calls update, which can be called again later to swap the caption, icon and tint together. The
 * child views are hidden from accessibility, so the frame's contentDescription is what gets
 * announced.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

internal class ReceivableCardActionButton(
    context: Context,
    title: String,
    icon: Int,
    size: Int,
    font: Float,
    gapDp: Int? = null,
    iconAboveText: Boolean = false
) : FrameLayout(context) {

    /**
     * Hidden from accessibility so that only the frame's contentDescription is read out.
     */
    private val image = ImageView(context).apply { importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }

    private val caption = label(title, font, "#4C6A81").apply {
        isSingleLine = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    init {
        minimumHeight = dp(44)
        minimumWidth = dp(44)
        isFocusable = true
        isClickable = true
        setPadding(dp(3), 0, dp(3), 0)

        val content = LinearLayout(context).apply {
            // Stacked mode centers the icon and caption on both axes, while row mode only aligns
            // them vertically.
            orientation = if (iconAboveText) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            gravity = if (iconAboveText) Gravity.CENTER else Gravity.CENTER_VERTICAL
            isBaselineAligned = false
        }
        content.addView(image, LinearLayout.LayoutParams(dp(content, size), dp(content, size)))
        content.addView(caption, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Small icons on narrow screens get a tighter gap to the caption
            val gap = gapDp ?: if (narrow && size == 14) 3 else 4
            // The gap becomes a top margin when stacked and a start margin in a row. Unless gapDp
            // is given, a size-14 icon on a 360-wide screen gets 3, and every other case gets 4.
            if (iconAboveText) {
                topMargin = dp(content, gap)
            } else {
                marginStart = dp(content, gap)
            }
        })
        addView(content, LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))
        // Clears the frame's default background.
        background = null
        update(title, icon, "#4C6A81")
    }

    fun update(title: String, resource: Int, ink: String) {
        caption.text = title
        // An empty title removes the caption from layout, leaving only the icon.
        caption.visibility = if (title.isEmpty()) GONE else VISIBLE
        caption.setTextColor(Color.parseColor(ink))
        // mutate() keeps the tint from affecting other users of the same drawable, and the !!
        // throws if no drawable comes back.
        image.setImageDrawable(context.getDrawable(resource)!!.mutate().apply { setTint(Color.parseColor(ink)) })
        // Two known titles get a longer spoken description. Any other title, including an empty
        // one, is used as it is.
        contentDescription = when (title) {
            "复制" -> "复制信息"
            "分享" -> "分享信息"
            else -> title
        }
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // Reporting the Button class name makes services announce the control as a button.
        info.className = Button::class.java.name
    }

    /**
     * Read on every access, so it follows configuration changes. A width below 380 counts as
     * narrow.
     */
    private val narrow: Boolean
        get() = resources.configuration.screenWidthDp < 380

    private fun label(
        value: String,
        font: Float,
        color: String
    ): TextView = TextView(context).apply {
        text = value
        textSize = font
        setTextColor(Color.parseColor(color))
        // Turning off font padding and, on API 28 and later, fallback line spacing keeps the
        // caption's height tight beside the icon.
        includeFontPadding = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isFallbackLineSpacing = false
        }
        gravity = Gravity.CENTER_VERTICAL
    }

    private fun dp(value: Int): Int = dp(context, value)

}
