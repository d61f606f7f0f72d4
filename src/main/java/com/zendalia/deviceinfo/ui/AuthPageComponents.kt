/*
 * Builds the auth pages' shared views in code: a full-height scroll page, a padded vertical form,
 * a filled primary button, a prefix-plus-link row and styled labels. Every widget goes through
 * createAuthText, so size, color, weight and gravity are set in one place. authFormItemParams
 * gives each form child full width and a top gap, so items built here stack inside the form
 * container, which the scroll view hosts.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal fun createAuthPageScroll(
    context: Context
): ScrollView {
    // isFillViewport stretches a short form to the full page height, so the card background covers
    // the whole screen instead of stopping under the last item.
    return ScrollView(context).apply {
        isFillViewport = true
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        setBackgroundColor(context.getColor(R.color.card_background))
    }
}

internal fun createAuthFormContainer(
    context: Context
): LinearLayout {
    return LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // Bottom padding is larger than the top, so the last item keeps extra room above the page
        // edge.
        setPadding(
            dp(AUTH_PAGE_HORIZONTAL_PADDING_DP),
            dp(AUTH_PAGE_VERTICAL_PADDING_DP),
            dp(AUTH_PAGE_HORIZONTAL_PADDING_DP),
            dp(AUTH_PAGE_BOTTOM_PADDING_DP)
        )
    }
}

internal fun createAuthPrimaryButton(
    context: Context,
    label: String,
    onClick: () -> Unit
): TextView {
    return createAuthText(
        context = context,
        text = label,
        sizeSp = 16f,
        colorRes = R.color.card_background,
        bold = true,
        gravity = Gravity.CENTER
    ).apply {
        // Clickable and focusable are set explicitly so the TextView takes touches and keyboard
        // focus, and the label doubles as its accessibility description.
        isClickable = true
        isFocusable = true
        contentDescription = label
        background = BusinessVisualStyle.createClickableSurface(
            context = context,
            fillColorRes = R.color.accent,
            cornerRadiusDp = AUTH_PRIMARY_BUTTON_CORNER_RADIUS_DP
        )
        setOnClickListener { onClick() }
    }
}

internal fun createAuthLinkRow(
    context: Context,
    prefix: String,
    action: String,
    onClick: () -> Unit
): LinearLayout {
    return LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER

        addView(
            createAuthText(
                context = context,
                text = prefix,
                sizeSp = 14f,
                colorRes = R.color.secondary_text
            )
        )
        addView(
            createAuthText(
                context = context,
                text = action,
                sizeSp = 14f,
                colorRes = R.color.accent,
                bold = true,
                gravity = Gravity.CENTER
            ).apply {
                // The padding enlarges the tap area around the short action word and gives the
                // borderless background room to draw.
                setPadding(
                    dp(6),
                    dp(7),
                    dp(6),
                    dp(7)
                )
                isClickable = true
                isFocusable = true
                contentDescription = action
                background = context.resolveBorderlessSelectableBackground()
                setOnClickListener { onClick() }
            }
        )
    }
}

internal fun createAuthText(
    context: Context,
    text: String,
    sizeSp: Float,
    colorRes: Int,
    bold: Boolean = false,
    gravity: Int = Gravity.START
): TextView {
    return TextView(context).apply {
        this.text = text
        textSize = sizeSp
        this.gravity = gravity
        setTextColor(context.getColor(colorRes))
        if (bold) {
            // Passing the current typeface keeps the font family and only adds the bold style.
            setTypeface(typeface, Typeface.BOLD)
        }
    }
}

/** The same label for callers that use the context as receiver. */
@JvmName("authTextIn")
internal fun Context.createAuthText(
    text: String,
    sizeSp: Float,
    colorRes: Int,
    bold: Boolean = false,
    gravity: Int = Gravity.START
): TextView = createAuthText(this, text, sizeSp, colorRes, bold, gravity)

internal fun authFormItemParams(context: Context, topMarginDp: Int): LinearLayout.LayoutParams {
    return LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply {
        topMargin = context.dp(topMarginDp)
    }
}

internal fun View.updateAuthHeight(height: Int) {
    // The view must already have layout params; they are changed in place and then reassigned,
    // because the reassignment is what asks for a new layout.
    val params = layoutParams
    // Skipping an unchanged height avoids a layout pass on every repeated call.
    if (params.height == height) return
    params.height = height
    layoutParams = params
}

/** The same update for callers that pass the view instead of using it as receiver. */
@JvmName("updateAuthHeightOf")
internal fun updateAuthHeight(view: View, height: Int) = view.updateAuthHeight(height)

private const val AUTH_PAGE_HORIZONTAL_PADDING_DP = 24
private const val AUTH_PAGE_VERTICAL_PADDING_DP = 24
private const val AUTH_PAGE_BOTTOM_PADDING_DP = 28
private const val AUTH_PRIMARY_BUTTON_CORNER_RADIUS_DP = 8
