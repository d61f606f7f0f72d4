/*
 * Each constant bundles a title string, an icon drawable and three color resources (icon tint,
 * background and border), so a caller picks one value and reads all of its styling from it.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R

// 消息类型枚举，将类型、图标、标题、颜色集中维护。
enum class MessageType(
    @StringRes val titleRes: Int,
    @DrawableRes val iconRes: Int,
    @ColorRes val iconColorRes: Int,
    @ColorRes val backgroundColorRes: Int,
    @ColorRes val borderColorRes: Int
) {
    /**
     * TIP tints its icon with the shared accent color, not a message-specific one.
     */
    TIP(
        R.string.dialog_title_tip,
        R.drawable.ic_message_info,
        R.color.accent,
        R.color.message_info_background,
        R.color.message_info_border
    ),
    WARNING(
        R.string.dialog_title_warning,
        R.drawable.ic_message_warning,
        R.color.message_warning,
        R.color.message_warning_background,
        R.color.message_warning_border
    ),
    /**
     * ERROR reuses action_stop for its icon tint.
     */
    ERROR(
        R.string.dialog_title_error,
        R.drawable.ic_message_error,
        R.color.action_stop,
        R.color.message_error_background,
        R.color.message_error_border
    )
}
