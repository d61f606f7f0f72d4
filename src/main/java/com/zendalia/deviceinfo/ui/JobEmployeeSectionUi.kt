/*
 * These helpers build the styled TextViews for the job-management page: description blocks,
 * clickable action buttons, status badges and empty-state cards. They also supply shared layout
 * params and a card background. The dp constants keep spacing and corner radii consistent.
 * Description and empty cards share one surface builder, so changing it restyles both together.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal const val JOB_PAGE_MARGIN_DP = 8
internal const val JOB_PAGE_BOTTOM_PADDING_DP = 28
internal const val JOB_CARD_GAP_DP = 12
internal const val JOB_CARD_PADDING_DP = 16
internal const val JOB_ACTION_HEIGHT_DP = 40
internal const val JOB_ACTION_GAP_DP = 8
internal const val JOB_MANAGEMENT_CARD_CORNER_RADIUS_DP = 10

/**
 * These are full-width, content-height params for child views of a LinearLayout.
 */
internal fun jobLinearMatchWidthWrapHeight(): LinearLayout.LayoutParams {
    return LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    )
}

internal fun createJobManagementDescription(context: Context, textRes: Int): TextView {
    return TextView(context).apply {
        setText(textRes)
        textSize = 14f
        setTextColor(context.getColor(R.color.secondary_text))
        setPadding(dp(16), dp(12), dp(16), dp(12))
        background = createJobManagementCardSurface(context)
    }
}

internal fun createJobManagementAction(
    context: Context,
    textRes: Int,
    textColorRes: Int,
    onClick: () -> Unit,
    backgroundColorRes: Int = R.color.card_background,
    strokeColorRes: Int = R.color.page_section_divider,
): TextView {
    return TextView(context).apply {
        setText(textRes)
        textSize = 13f
        // Passing the view's current typeface keeps its font family and only forces bold.
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(textColorRes))
        gravity = Gravity.CENTER
        // Actions use the clickable surface variant with the same corner radius as the cards. Fill
        // and stroke default to the card background and divider colors.
        background = BusinessVisualStyle.createClickableSurface(
            context = context,
            fillColorRes = backgroundColorRes,
            cornerRadiusDp = JOB_MANAGEMENT_CARD_CORNER_RADIUS_DP,
            strokeColorRes = strokeColorRes,
        )
        isClickable = true
        // Being focusable lets keyboard or D-pad navigation reach the action as well as touch.
        isFocusable = true
        setOnClickListener { onClick() }
    }
}

internal fun createJobManagementBadge(
    context: Context,
    textRes: Int,
    textColorRes: Int,
    backgroundColorRes: Int,
): TextView {
    return TextView(context).apply {
        setText(textRes)
        textSize = 12f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(textColorRes))
        gravity = Gravity.CENTER
        setPadding(dp(10), dp(4), dp(10), dp(4))
        // Badges use a fixed 12dp radius instead of the card radius constant.
        background = BusinessVisualStyle.createSurface(context, backgroundColorRes, cornerRadiusDp = 12)
    }
}

internal fun createJobManagementEmptyCard(context: Context, textRes: Int): TextView {
    return TextView(context).apply {
        setText(textRes)
        textSize = 14f
        gravity = Gravity.CENTER
        setTextColor(context.getColor(R.color.secondary_text))
        // The 32dp vertical padding, against 12dp for descriptions, gives the empty state a taller
        // card.
        setPadding(dp(16), dp(32), dp(16), dp(32))
        background = createJobManagementCardSurface(context)
    }
}

/**
 * This card background has the card fill, the shared corner radius and the delivery-card border
 * stroke.
 */
internal fun createJobManagementCardSurface(context: Context): GradientDrawable {
    return BusinessVisualStyle.createSurface(
        context = context,
        fillColorRes = R.color.card_background,
        cornerRadiusDp = JOB_MANAGEMENT_CARD_CORNER_RADIUS_DP,
        strokeColorRes = R.color.delivery_card_border,
    )
}
