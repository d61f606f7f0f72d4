/*
 * Shared building blocks of the delivery and purchase closing pages and the delivery handover: a
 * card section whose first child is its header row (tinted icon badge and title, to which callers
 * append their own views), the same section in the default navy style, a pair of icon metrics side
 * by side, and a tinted icon on a round badge.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal class ClosingPageComponents(private val context: Context) {

    /** A card whose child 0 is the header row: icon badge, then the bold title taking the rest. */
    fun section(titleRes: Int, iconRes: Int, accentColor: Int, iconBackground: Int): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(12), dp(14), dp(14))
            background = BusinessVisualStyle.createSurface(context, R.color.card_background, 9, R.color.delivery_card_border)
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(
                        icon(iconRes, context.getString(titleRes), 30, 6, accentColor, iconBackground),
                        LinearLayout.LayoutParams(dp(30), dp(30))
                    )
                    addView(
                        TextView(context).apply {
                            setText(titleRes)
                            textSize = 16f
                            setTypeface(typeface, Typeface.BOLD)
                            setTextColor(context.getColor(R.color.primary_text))
                        },
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(10) }
                    )
                },
                matchWidthWrapHeightParams()
            )
        }

    fun iconSection(titleRes: Int, iconRes: Int): LinearLayout =
        section(titleRes, iconRes, R.color.delivery_control_navy, R.color.delivery_remark_info_background)

    /** Two equal halves, each an icon with its label above a bold value. */
    fun iconMetricPair(
        firstLabelRes: Int,
        firstValue: String,
        firstIconRes: Int,
        secondLabelRes: Int,
        secondValue: String,
        secondIconRes: Int,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(metric(firstLabelRes, firstValue, firstIconRes), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(
            metric(secondLabelRes, secondValue, secondIconRes),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(10) }
        )
    }

    /** A square icon of sizeDp with paddingDp inside, tinted, on an oval of backgroundColor. */
    fun icon(
        iconRes: Int,
        description: String,
        sizeDp: Int,
        paddingDp: Int,
        tintColor: Int,
        backgroundColor: Int,
    ): ImageView = ImageView(context).apply {
        setImageResource(iconRes)
        imageTintList = ColorStateList.valueOf(context.getColor(tintColor))
        contentDescription = description
        importantForAccessibility = ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO
        setPadding(dp(paddingDp), dp(paddingDp), dp(paddingDp), dp(paddingDp))
        minimumWidth = dp(sizeDp)
        minimumHeight = dp(sizeDp)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(context.getColor(backgroundColor))
        }
    }

    private fun metric(labelRes: Int, value: String, iconRes: Int): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(10), dp(8), dp(10), dp(8))
        background = BusinessVisualStyle.createSurface(context, R.color.screen_background, 7)
        addView(
            icon(iconRes, context.getString(labelRes), 28, 5, R.color.delivery_control_navy, R.color.card_background),
            LinearLayout.LayoutParams(dp(28), dp(28))
        )
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(
                    TextView(context).apply {
                        setText(labelRes)
                        textSize = 12f
                        maxLines = 1
                        setTextColor(context.getColor(R.color.secondary_text))
                    }
                )
                addView(
                    TextView(context).apply {
                        text = value
                        textSize = 16f
                        maxLines = 1
                        setTypeface(typeface, Typeface.BOLD)
                        setTextColor(context.getColor(R.color.primary_text))
                    }
                )
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(8) }
        )
        contentDescription = "${context.getString(labelRes)} $value"
    }

    private fun dp(value: Int): Int = context.dp(value)
}
