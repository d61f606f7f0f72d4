/*
 * The text page of a plain notification. The message arrives as the title, a blank line and the
 * content ("title\n\ncontent"); the title goes into a gradient header with the announcement icon
 * and the content into a card below. A message without a blank line is shown whole as content.
 * The text can be selected and copied.
 */
package com.zendalia.deviceinfo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendalia.deviceinfo.R

@SuppressLint("ViewConstructor")
class NotificationDetailContentView(
    context: Context,
    message: String,
) : ScrollView(context) {
    init {
        isFillViewport = true
        setBackgroundColor(context.getColor(R.color.notification_detail_page_background))
        val split = message.indexOf("\n\n")
        val title = if (split > 0) message.substring(0, split).trim() else ""
        val content = if (split > 0) message.substring(split + 2).trim() else message.trim()
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(14), dp(14), dp(14), dp(104))
                if (title.isNotEmpty()) addView(header(title), matchWidthWrapHeightParams())
                addView(body(content), matchWidthWrapHeightParams().withTopMargin(dp(if (title.isNotEmpty()) 12 else 0)))
            },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        )
    }

    private fun header(title: String): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(14), dp(16), dp(14), dp(16))
        background = gradient(R.color.notification_detail_header_start, R.color.notification_detail_header_end, 12)
        addView(
            ImageView(context).apply {
                setImageResource(R.drawable.ic_store_announcement)
                imageTintList = ColorStateList.valueOf(context.getColor(R.color.notification_detail_accent))
                setPadding(dp(8), dp(8), dp(8), dp(8))
                background = gradient(R.color.notification_detail_icon_start, R.color.notification_detail_icon_end, 20)
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LinearLayout.LayoutParams(dp(40), dp(40))
        )
        addView(
            TextView(context).apply {
                text = title
                textSize = 19f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(context.getColor(R.color.card_background))
                setTextIsSelectable(true)
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(12) }
        )
    }

    private fun body(content: String): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(14), dp(16), dp(16))
        background = gradient(R.color.notification_detail_content_start, R.color.notification_detail_content_end, 12).apply {
            setStroke(dp(1).coerceAtLeast(1), context.getColor(R.color.notification_detail_divider))
        }
        addView(
            TextView(context).apply {
                setText(R.string.notification_detail_title)
                textSize = 12f
                setTextColor(context.getColor(R.color.notification_detail_label_text))
            }
        )
        addView(
            TextView(context).apply {
                text = content
                textSize = 16f
                setLineSpacing(dp(4).toFloat(), 1f)
                setTextColor(context.getColor(R.color.primary_text))
                setTextIsSelectable(true)
            },
            matchWidthWrapHeightParams().withTopMargin(dp(8))
        )
    }

    private fun gradient(startRes: Int, endRes: Int, radiusDp: Int): GradientDrawable =
        GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(context.getColor(startRes), context.getColor(endRes))
        ).apply { cornerRadius = dp(radiusDp).toFloat() }
}
