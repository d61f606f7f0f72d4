/*
 * Holds the icon, tint, label, enabled flag and click handler one action view shows.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

data class IconTextAction(
    @DrawableRes val iconRes: Int,
    @ColorRes val tintColorRes: Int,
    val label: String,
    val enabled: Boolean = true,
    val onClick: () -> Unit
)
