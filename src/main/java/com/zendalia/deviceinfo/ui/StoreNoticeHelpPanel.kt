/*
 * The two entry cards under the store statistics: the notification centre on the left, with the
 * unread count and a "new" badge, and the tutorials on the right. Each whole card is one tap
 * target. The host pushes the unread summary through setNotificationSummary.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal class StoreNoticeHelpPanel(
    context: Context,
    private val onNotificationCenter: () -> Unit,
    private val onTutorials: () -> Unit,
) : LinearLayout(context) {
    private val noticeCaption = caption(R.color.store_notice_caption_background, R.color.store_notice_caption_text)
    private val newBadge = TextView(context).apply {
        text = context.getString(R.string.store_notification_new)
        textSize = 10f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(R.color.store_notification_new_text))
        setPadding(dp(6), dp(1), dp(6), dp(1))
        background = BusinessVisualStyle.createSurface(context, R.color.store_notification_new_background, 8)
        visibility = GONE
    }

    init {
        orientation = HORIZONTAL
        setPadding(dp(12), dp(10), dp(12), 0)
        addView(
            card(
                titleRes = R.string.store_notification_center,
                iconRes = R.drawable.ic_store_announcement,
                accentRes = R.color.store_notice_caption_text,
                gradientStartRes = R.color.store_notice_gradient_start,
                gradientEndRes = R.color.store_notice_gradient_end,
                badge = newBadge,
                captions = listOf(noticeCaption),
                onClick = onNotificationCenter,
            ),
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        )
        addView(
            card(
                titleRes = R.string.store_help_title,
                iconRes = R.drawable.ic_store_help,
                accentRes = R.color.store_help_caption_text,
                gradientStartRes = R.color.store_help_gradient_start,
                gradientEndRes = R.color.store_help_gradient_end,
                badge = null,
                captions = listOf(
                    caption(R.color.store_help_caption_background, R.color.store_help_caption_text).apply {
                        setText(R.string.store_help_guide)
                    },
                    caption(R.color.store_help_caption_background, R.color.store_help_caption_text).apply {
                        setText(R.string.store_help_faq)
                    },
                ),
                onClick = onTutorials,
            ),
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(10) }
        )
        setNotificationSummary(0, false)
    }

    /**
     * A positive count shows it in the caption; the badge marks unread or urgent unread messages.
     */
    fun setNotificationSummary(count: Int, hasUnreadUrgent: Boolean) {
        val unread = count.coerceAtLeast(0)
        noticeCaption.text = if (unread > 0) {
            context.getString(R.string.store_notification_unread_count, unread)
        } else {
            context.getString(R.string.store_notification_empty)
        }
        newBadge.visibility = if (unread > 0 || hasUnreadUrgent) VISIBLE else GONE
        contentDescription = "${context.getString(R.string.store_notification_center)} ${noticeCaption.text}"
    }

    private fun card(
        titleRes: Int,
        iconRes: Int,
        accentRes: Int,
        gradientStartRes: Int,
        gradientEndRes: Int,
        badge: View?,
        captions: List<TextView>,
        onClick: () -> Unit,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = VERTICAL
        setPadding(dp(12), dp(10), dp(12), dp(10))
        background = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(context.getColor(gradientStartRes), context.getColor(gradientEndRes))
        ).apply {
            cornerRadius = dp(8).toFloat()
            setStroke(dp(1).coerceAtLeast(1), context.getColor(R.color.delivery_card_border))
        }
        foreground = context.resolveSelectableBackground()
        isClickable = true
        isFocusable = true
        contentDescription = context.getString(titleRes)
        setOnClickListener { onClick() }
        addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    ImageView(context).apply {
                        setImageResource(iconRes)
                        imageTintList = ColorStateList.valueOf(context.getColor(accentRes))
                        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                    },
                    LayoutParams(dp(20), dp(20))
                )
                addView(
                    TextView(context).apply {
                        setText(titleRes)
                        textSize = 15f
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                        setTypeface(typeface, Typeface.BOLD)
                        setTextColor(context.getColor(R.color.primary_text))
                    },
                    LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(6) }
                )
                if (badge != null) addView(badge, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            }
        )
        addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                captions.forEachIndexed { index, caption ->
                    addView(
                        caption,
                        LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                            if (index > 0) marginStart = dp(6)
                        }
                    )
                }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) }
        )
    }

    private fun caption(backgroundRes: Int, textRes: Int): TextView = TextView(context).apply {
        textSize = 11f
        maxLines = 1
        setTextColor(context.getColor(textRes))
        setPadding(dp(7), dp(2), dp(7), dp(2))
        background = BusinessVisualStyle.createSurface(context, backgroundRes, 9)
    }
}
