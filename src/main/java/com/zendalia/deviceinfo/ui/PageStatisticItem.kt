/*
 * One cell of a page's statistics panel: label and value, an optional tinted icon and an optional
 * click handler.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.zendalia.deviceinfo.R

data class PageStatisticItem(
    val label: String,
    val value: String,
    @param:DrawableRes val iconRes: Int? = null,
    @param:ColorRes val iconTintColorRes: Int = R.color.accent,
    val onClick: (() -> Unit)? = null,
)
