/*
 * Helpers for building views in code: dp-to-pixel conversion, theme-resolved ripple backgrounds
 * and chainable margin setters for LinearLayout children.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * Multiplies by display density and truncates toward zero, so 3 dp at density 2.625 gives 7 px,
 * not 8.
 */
internal fun Context.dp(value: Int): Int =
    (value * resources.displayMetrics.density).toInt()

internal fun View.dp(value: Int): Int =
    context.dp(value)

internal fun Dialog.dp(value: Int): Int =
    context.dp(value)

/** The same conversion for callers that pass the context instead of using it as receiver. */
@JvmName("dpOf")
internal fun dp(context: Context, value: Int): Int =
    context.dp(value)

@JvmName("dpOfView")
internal fun dp(view: View, value: Int): Int =
    view.dp(value)

internal fun Context.resolveBorderlessSelectableBackground(): Drawable? {
    val outValue = TypedValue()
    // Passing true makes resolveAttribute follow theme references, so resourceId names the
    // drawable itself.
    theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
    return getDrawable(outValue.resourceId)
}

/** The same lookup for callers that pass the context instead of using it as receiver. */
@JvmName("borderlessSelectableBackgroundOf")
internal fun resolveBorderlessSelectableBackground(context: Context): Drawable? =
    context.resolveBorderlessSelectableBackground()

internal fun Context.resolveSelectableBackground(): Drawable? {
    val outValue = TypedValue()
    theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
    return getDrawable(outValue.resourceId)
}

@JvmName("selectableBackgroundOf")
internal fun resolveSelectableBackground(context: Context): Drawable? =
    context.resolveSelectableBackground()

/**
 * Returns the same params instance so margin calls chain inside one expression.
 */
internal fun <T : ViewGroup.MarginLayoutParams> T.withTopMargin(margin: Int): T {
    topMargin = margin
    return this
}

/** The same setter for callers that pass the params instead of using them as receiver. */
@JvmName("paramsWithTopMargin")
internal fun <T : ViewGroup.MarginLayoutParams> withTopMargin(params: T, margin: Int): T =
    params.withTopMargin(margin)

internal fun <T : ViewGroup.MarginLayoutParams> T.withStartMargin(margin: Int): T {
    marginStart = margin
    return this
}

/**
 * Replaces any existing layoutParams with fresh match-width, wrap-height LinearLayout params,
 * discarding any earlier width, height or margins.
 */
internal fun <T : View> T.withTopMargin(margin: Int): T {
    layoutParams = matchWidthWrapHeightParams().withTopMargin(margin)
    return this
}

internal fun matchWidthWrapHeightParams(): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
