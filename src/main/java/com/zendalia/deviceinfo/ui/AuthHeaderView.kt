/*
 * Builds the authentication header as a centered vertical column on a top-to-bottom gradient: a
 * circular brand mark holding the mascot image, a bold title and a dimmer description. The texts
 * come from the string resources named by the given screen. Every size, gap and padding value is
 * taken from the chosen metrics preset, so the same view can be built at the NORMAL, COMPACT or
 * MINIMAL size. All work happens once in init, and nothing changes afterwards.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal class AuthHeaderView(
    context: Context,
    screen: AuthScreen,
    metrics: AuthHeaderMetrics,
) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(HORIZONTAL_PADDING_DP), dp(metrics.verticalPaddingDp), dp(HORIZONTAL_PADDING_DP), dp(metrics.verticalPaddingDp))
        background = createHeaderGradient()
        addView(
            createBrandMark(metrics),
            LayoutParams(dp(metrics.brandMarkSizeDp), dp(metrics.brandMarkSizeDp)),
        )
        addView(
            createHeaderText(
                text = context.getString(screen.headerTitleRes),
                sizeSp = metrics.titleSizeSp,
                bold = true,
            ),
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(metrics.titleTopMarginDp)
            },
        )
        addView(
            createHeaderText(
                text = context.getString(screen.headerDescriptionRes),
                sizeSp = metrics.descriptionSizeSp,
                bold = false,
            ).apply {
                // An alpha of 0.82 lets some of the gradient show through, so the description
                // reads as secondary to the title.
                alpha = DESCRIPTION_ALPHA
            },
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(metrics.descriptionTopMarginDp)
            },
        )
    }

    private fun createHeaderGradient(): GradientDrawable =
        GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                context.getColor(R.color.delivery_header_background),
                context.getColor(R.color.detail_header_gradient_end),
            ),
        )

    /**
     * An oval drawable in the card color forms the circle. The image is centered inside it at
     * brandImageSizeDp, which every preset keeps below brandMarkSizeDp, so a ring of the circle
     * stays visible.
     */
    private fun createBrandMark(metrics: AuthHeaderMetrics): FrameLayout =
        FrameLayout(context).apply {
            background =
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(context.getColor(R.color.card_background))
                }
            addView(
                ImageView(context).apply {
                    contentDescription = context.getString(R.string.splash_brand_name)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setImageResource(R.drawable.splash_mascot)
                },
                FrameLayout.LayoutParams(dp(metrics.brandImageSizeDp), dp(metrics.brandImageSizeDp), Gravity.CENTER),
            )
        }

    private fun createHeaderText(
        text: String,
        sizeSp: Float,
        bold: Boolean,
    ): TextView =
        TextView(context).apply {
            this.text = text
            textSize = sizeSp
            gravity = Gravity.CENTER
            // Each header text is limited to one line, so a long title or description is cut off
            // rather than making the header taller.
            maxLines = 1
            // Uses the card color, the same as the circle fill, so the text and the mark match
            // against the gradient.
            setTextColor(context.getColor(R.color.card_background))
            if (bold) {
                setTypeface(typeface, Typeface.BOLD)
            }
        }

    private companion object {
        const val HORIZONTAL_PADDING_DP = 24
        const val DESCRIPTION_ALPHA = 0.82f
    }
}
