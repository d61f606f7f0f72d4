/*
 * Pairs a permission with the label and icon shown for one navigation entry.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.DrawableRes
import com.zendalia.deviceinfo.navigation.AppPermission

data class NavigationItem(
    val permission: AppPermission,
    val label: String,
    @DrawableRes val iconRes: Int
)
