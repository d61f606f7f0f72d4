/*
 * Data for one entry in the detail page overflow menu: its text, icon, tint and click handler.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

data class DetailPageOverflowAction(
    val label: String,
    @param:DrawableRes val iconRes: Int,
    @param:ColorRes val tintColorRes: Int,
    val onClick: () -> Unit,
)
