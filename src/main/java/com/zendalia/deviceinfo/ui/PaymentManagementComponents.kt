/*
 * Builds the payment management screen's views in code: rounded cards, section headers, dividers,
 * badges, image thumbnails, action rows, add-entry buttons and switch color lists. Each builder
 * returns a new view or params object that is not yet attached, and the caller places it in its
 * own layout. Backgrounds come from BusinessVisualStyle, and click behavior is passed in as
 * lambdas, so the builders keep no state of their own. Sizes are written in dp and converted
 * through the dp helper when the view is built, so they follow the device density.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

private const val PAYMENT_COMPACT_ACTION_HEIGHT_DP = 36
private const val PAYMENT_ACTION_GAP_DP = 8
private const val PAYMENT_CARD_CORNER_RADIUS_DP = 14

// While shouldConsume returns true, touches are swallowed and only a release triggers a click.
internal fun View.consumeTouchesWhile(
    shouldConsume: () -> Boolean
) {
    // shouldConsume is asked on every event rather than once, so swallowing can switch on and off
    // while the view lives. When it returns false, the listener returns false and the event goes
    // to the view's normal touch handling, including its own click detection.
    setOnTouchListener { view, event ->
        if (!shouldConsume()) return@setOnTouchListener false
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            view.performClick()
        }
        // Returning true for DOWN and MOVE as well as UP keeps the view's own onTouchEvent from
        // running, so pressed state and long press never start while touches are being consumed.
        true
    }
}

/**
 * Builds the fixed explanatory card. Its single text view gets zero width with weight 1, so it
 * fills the space inside the padding and wraps instead of overflowing.
 */
internal fun createPaymentOverviewCard(context: Context): LinearLayout {
    return LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), dp(14), dp(16), dp(14))
        background = BusinessVisualStyle.createSurface(
            context = context,
            fillColorRes = R.color.card_background,
            cornerRadiusDp = PAYMENT_CARD_CORNER_RADIUS_DP,
            strokeColorRes = R.color.delivery_card_border
        )

        val description = TextView(context).apply {
            setText(R.string.payment_management_unified_description)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f)
            setTextColor(context.getColor(R.color.secondary_text))
            setLineSpacing(0f, 1.25f)
        }
        addView(description, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
}

/**
 * The title takes all the width left after the optional count, which pushes the count flush to the
 * end. A null, empty or whitespace-only countText adds no count view, so the title fills the row
 * alone.
 */
internal fun createPaymentSectionHeader(
    context: Context,
    title: String,
    countText: String?
): LinearLayout {
    return LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        val titleView = TextView(context).apply {
            text = title
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.primary_text))
        }
        addView(titleView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        if (!countText.isNullOrBlank()) {
            val countView = TextView(context).apply {
                text = countText
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(context.getColor(R.color.accent))
            }
            addView(countView)
        }
    }
}

/**
 * Returns an empty vertical container with the same padding and bordered surface as the overview
 * card; callers add their own rows to it.
 */
internal fun createPaymentCard(context: Context): LinearLayout {
    return LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(14), dp(16), dp(14))
        background = BusinessVisualStyle.createSurface(
            context = context,
            fillColorRes = R.color.card_background,
            cornerRadiusDp = PAYMENT_CARD_CORNER_RADIUS_DP,
            strokeColorRes = R.color.delivery_card_border
        )
    }
}

internal fun createPaymentDivider(context: Context): View {
    return View(context).apply {
        setBackgroundColor(context.getColor(R.color.page_section_divider))
    }
}

internal fun createPaymentDividerParams(context: Context): LinearLayout.LayoutParams {
    return LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        context.dp(1)
    ).apply {
        topMargin = context.dp(10)
        bottomMargin = context.dp(10)
    }
}

/**
 * Unlike the cards, the badge surface has an 8dp radius and no stroke; both colors arrive as
 * resource IDs and are resolved against this context.
 */
internal fun createPaymentBadgeTag(
    context: Context,
    text: String,
    backgroundColorRes: Int,
    textColorRes: Int
): TextView {
    return TextView(context).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f)
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(textColorRes))
        gravity = Gravity.CENTER
        setPadding(dp(8), dp(4), dp(8), dp(4))
        background = BusinessVisualStyle.createSurface(
            context = context,
            fillColorRes = backgroundColorRes,
            cornerRadiusDp = 8
        )
    }
}

internal fun createPaymentThumbnail(
    context: Context,
    imageUri: String,
    onClick: () -> Unit
): ImageView {
    return ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        setPadding(dp(4), dp(4), dp(4), dp(4))
        background = BusinessVisualStyle.createSurface(
            context = context,
            fillColorRes = R.color.message_info_background,
            cornerRadiusDp = 10,
            strokeColorRes = R.color.page_section_divider
        )
        // Clipping to the outline keeps the cropped image inside the rounded background corners
        // instead of letting it draw square over them.
        clipToOutline = true
        // The image is requested while the view is being built, so the caller does not need to
        // start loading after adding it.
        loadPaymentImage(imageUri)
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
    }
}

/**
 * Every action gets zero width and weight 1, so the row splits evenly. For three actions there are
 * two 8dp gaps, added as start margins on the second and third items only. An empty list yields an
 * empty row.
 */
internal fun createPaymentActionRow(
    context: Context,
    actions: List<PaymentActionItem>
): LinearLayout {
    return LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        actions.forEachIndexed { index, item ->
            val actionView = TextView(context).apply {
                setText(item.textRes)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(context.getColor(item.colorRes))
                gravity = Gravity.CENTER
                background = BusinessVisualStyle.createClickableSurface(
                    context = context,
                    fillColorRes = R.color.card_background,
                    cornerRadiusDp = 9,
                    strokeColorRes = R.color.page_section_divider
                )
                isClickable = true
                isFocusable = true
                setOnClickListener { item.onClick() }
            }
            val params = LinearLayout.LayoutParams(
                0,
                dp(PAYMENT_COMPACT_ACTION_HEIGHT_DP),
                1f
            )
            if (index > 0) params.marginStart = dp(PAYMENT_ACTION_GAP_DP)
            addView(actionView, params)
        }
    }
}

/**
 * isPrimary selects one of two color schemes: primary uses the card background with an
 * accent-tinted icon on a payment_tag_qr_bg tile, and secondary uses the info background with a
 * white icon on an accent tile.
 */
internal fun createPaymentAddEntryAction(
    context: Context,
    iconRes: Int,
    textRes: Int,
    descriptionRes: Int,
    enabled: Boolean,
    isPrimary: Boolean,
    onClick: () -> Unit
): LinearLayout {
    return LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(14), dp(11), dp(14), dp(11))
        background = BusinessVisualStyle.createClickableSurface(
            context = context,
            fillColorRes = if (isPrimary) {
                R.color.card_background
            } else {
                R.color.message_info_background
            },
            cornerRadiusDp = 12,
            strokeColorRes = if (isPrimary) {
                R.color.delivery_card_border
            } else {
                R.color.page_section_divider
            }
        )

        val iconContainer = LinearLayout(context).apply {
            gravity = Gravity.CENTER
            background = BusinessVisualStyle.createSurface(
                context = context,
                fillColorRes = if (isPrimary) {
                    R.color.payment_tag_qr_bg
                } else {
                    R.color.accent
                },
                cornerRadiusDp = 12
            )
        }
        val iconView = ImageView(context).apply {
            setImageResource(iconRes)
            imageTintList = ColorStateList.valueOf(
                context.getColor(
                    if (isPrimary) R.color.accent else android.R.color.white
                )
            )
        }
        iconContainer.addView(
            iconView,
            LinearLayout.LayoutParams(dp(23), dp(23))
        )
        // The 42dp tile centers a 23dp icon, which leaves 9.5dp of tile on each side.
        addView(iconContainer, LinearLayout.LayoutParams(dp(42), dp(42)))

        val textColumn = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        val titleView = TextView(context).apply {
            setText(textRes)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f)
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.primary_text))
        }
        textColumn.addView(titleView)
        val descriptionView = TextView(context).apply {
            setText(descriptionRes)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setTextColor(context.getColor(R.color.secondary_text))
        }
        textColumn.addView(descriptionView, matchWidthWrapHeight().apply {
            topMargin = dp(2)
        })
        // The text column takes the width between the icon tile and the chevron, starting 12dp
        // after the tile, so long text wraps instead of pushing the chevron off the row.
        addView(
            textColumn,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginStart = dp(12) }
        )

        val chevronView = ImageView(context).apply {
            setImageResource(R.drawable.ic_navigation_chevron_right)
            imageTintList = ColorStateList.valueOf(context.getColor(R.color.accent))
        }
        addView(
            chevronView,
            LinearLayout.LayoutParams(dp(24), dp(24))
        )

        // A disabled row is drawn at half opacity and marked neither clickable nor focusable. The
        // enabled flag is fixed at build time, so changing availability means building a new row.
        isEnabled = enabled
        alpha = if (enabled) 1f else 0.5f
        isClickable = enabled
        isFocusable = enabled
        contentDescription = context.getString(textRes)
        // The listener also checks the captured enabled flag, so a row built disabled never calls
        // onClick even if it becomes clickable later.
        setOnClickListener {
            if (enabled) onClick()
        }
    }
}

private fun matchWidthWrapHeight(): LinearLayout.LayoutParams {
    return LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
}

/**
 * ColorStateList uses the first state set that matches, so the checked entry must come before the
 * empty set, which matches every state. Checked thumbs are accent and unchecked thumbs are card
 * background.
 */
internal fun createPaymentSwitchThumbColors(context: Context): ColorStateList {
    return ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf()
        ),
        intArrayOf(
            context.getColor(R.color.accent),
            context.getColor(R.color.card_background)
        )
    )
}

/**
 * Follows the same ordering rule as the thumb list: the checked track color comes first and the
 * fallback second.
 */
internal fun createPaymentSwitchTrackColors(context: Context): ColorStateList {
    return ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf()
        ),
        intArrayOf(
            context.getColor(R.color.message_info_border),
            context.getColor(R.color.dialog_secondary_border)
        )
    )
}
