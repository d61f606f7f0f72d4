/*
 * Selects how an action view arranges its icon and label.
 */
package com.zendalia.deviceinfo.ui

enum class IconTextActionLayout {
    VERTICAL,
    HORIZONTAL,
    ICON_ONLY
}
