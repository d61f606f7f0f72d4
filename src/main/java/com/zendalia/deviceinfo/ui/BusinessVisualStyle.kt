/*
 * Builds the rounded surfaces every page, card and sheet uses: a plain fill with an optional
 * border, the same surface with a pressed ripple, the top-rounded bottom sheet panel and the
 * gradient strip that continues the business header below the title bar. Sizes are in dp.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import androidx.annotation.ColorRes
import com.zendalia.deviceinfo.R

object BusinessVisualStyle {
    /**
     * A null stroke colour draws no border; otherwise the border is strokeWidthDp wide.
     */
    fun createSurface(
        context: Context,
        @ColorRes fillColorRes: Int,
        cornerRadiusDp: Int,
        @ColorRes strokeColorRes: Int? = null,
        strokeWidthDp: Int = 1,
    ): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(context.getColor(fillColorRes))
        cornerRadius = context.dp(cornerRadiusDp).toFloat()
        if (strokeColorRes != null) {
            setStroke(context.dp(strokeWidthDp).coerceAtLeast(1), context.getColor(strokeColorRes))
        }
    }

    /** The same surface, with a pressed overlay bounded by its rounded outline. */
    fun createClickableSurface(
        context: Context,
        @ColorRes fillColorRes: Int,
        cornerRadiusDp: Int,
        @ColorRes strokeColorRes: Int? = null,
    ): Drawable {
        val surface = createSurface(context, fillColorRes, cornerRadiusDp, strokeColorRes)
        return RippleDrawable(
            ColorStateList.valueOf(context.getColor(R.color.delivery_pressed_overlay)),
            surface,
            createSurface(context, R.color.card_background, cornerRadiusDp),
        )
    }

    /** Card-coloured panel with only its top corners rounded, for sheets rising from the bottom. */
    fun createBottomSheetBackground(context: Context, radiusDp: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(context.getColor(R.color.card_background))
            val radius = context.dp(radiusDp).toFloat()
            cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
        }

    /**
     * Starts where the business title bar gradient ends, so header and statistics read as one
     * block.
     */
    fun createBusinessHeaderExtensionGradient(context: Context): GradientDrawable =
        GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                context.getColor(R.color.business_header_gradient_middle),
                context.getColor(R.color.detail_header_gradient_end),
            ),
        )
}
