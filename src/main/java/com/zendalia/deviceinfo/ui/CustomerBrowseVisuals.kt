/*
 * Builds the visual pieces of the customer browse screen: icons per business type, tinted
 * fixed-size drawables, a fixed-angle chevron, and two-part titles with a bold first part and a
 * smaller, recolored tail. The title builders create the view with customerText, then replace its
 * text with a SpannableString of the same string so the span offsets line up.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.RotateDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.widget.TextView

import com.zendalia.deviceinfo.R

internal fun customerBrowseTypeIcon(type: CustomerBusinessType): Int =
    when (type) {
        CustomerBusinessType.DELIVERY -> R.drawable.ic_delivery
        CustomerBusinessType.PURCHASE -> R.drawable.ic_purchase
    }

/**
 * Returns null for the two synthetic groups, so their titles get no suffix.
 */
internal fun Context.customerSubgroupResponsibility(category: CustomerCategory): String? {
    if (category.categoryId == "all-customers" ||
        category.categoryId == "ungrouped"
    ) {
        return null
    }
    val first = category.responsibleNames.firstOrNull()
        ?: return getString(R.string.customer_group_unassigned)
    // Adds an ellipsis for several names or partial responsibility, e.g. ["Li", "Wang"] gives
    // "Li…"; an empty list has already returned the unassigned label above.
    return first + if (category.responsibleNames.size > 1 || category.hasPartialResponsibility) "…" else ""
}

internal fun Context.customerSubgroupTitle(category: CustomerCategory): TextView {
    val responsibility = customerSubgroupResponsibility(category)
    val titleText = category.name + if (responsibility == null) "" else "  $responsibility"
    return customerText(titleText, 16f).apply {
        includeFontPadding = false
        text = SpannableString(titleText).apply {
            // Offsets come from category.name.length: for "North" plus "  Li…", bold covers 0..5
            // and the smaller secondary-colored tail covers 5 to the end.
            setSpan(StyleSpan(Typeface.BOLD), 0, category.name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (responsibility != null) {
                setSpan(RelativeSizeSpan(0.75f), category.name.length, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(getColor(R.color.secondary_text)), category.name.length, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }
}

internal fun Context.customerBrowseIcon(resource: Int, size: Int, colorResource: Int = R.color.delivery_control_navy): Drawable =
    requireNotNull(getDrawable(resource)).mutate().apply {
        setTint(getColor(colorResource))
        setBounds(0, 0, dp(size), dp(size))
    }

internal fun Context.customerBrowseTitle(name: String, count: String, size: Float = 17f): TextView {
    val title = "$name  ${getString(R.string.customer_browse_count, count)}"
    return customerText(title, size).apply {
        includeFontPadding = false
        text = SpannableString(title).apply {
            setSpan(StyleSpan(Typeface.BOLD), 0, name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // 13f / size makes the tail render at 13 whatever the base size, e.g. 13/17 ≈ 0.76 at
            // the default 17.
            setSpan(RelativeSizeSpan(13f / size), name.length, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(getColor(R.color.delivery_control_navy)), name.length, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}

internal fun Context.customerBrowseChevron(rotation: Float = 0f, size: Int = 20): Drawable =
    RotateDrawable().apply {
        drawable = customerBrowseIcon(R.drawable.ic_navigation_chevron_right, size)
        fromDegrees = rotation
        toDegrees = rotation
        // Level 10000 puts RotateDrawable at toDegrees, which equals fromDegrees, so the chevron
        // is drawn at the given fixed angle.
        level = 10000
        setBounds(0, 0, dp(size), dp(size))
    }
