/*
 * Classifies why a delivery location is unavailable, giving Chinese guidance text per case and
 * flagging the cases fixed in device settings.
 */
package com.zendalia.deviceinfo.data.network

enum class DeliveryLocationIssue {
    SYSTEM_DISABLED, PERMISSION_REQUIRED, PRECISE_REQUIRED, ACQUIRING, TEMPORARILY_UNAVAILABLE;
    val needsSettings get() = this == SYSTEM_DISABLED || this == PERMISSION_REQUIRED || this == PRECISE_REQUIRED
    val guidance get() = when (this) {
        SYSTEM_DISABLED -> "请开启手机定位服务。"
        PERMISSION_REQUIRED -> "请允许应用在使用期间访问位置。"
        PRECISE_REQUIRED -> "请在应用位置权限中开启精确定位。"
        ACQUIRING -> "正在获取当前手机定位…"
        TEMPORARILY_UNAVAILABLE -> "暂未获取到准确位置，可继续记账"
    }
    companion object {
        /**
         * Checks run in a fixed order: disabled outranks missing permission, which outranks
         * imprecise. Null means nothing blocks, and ACQUIRING or TEMPORARILY_UNAVAILABLE never
         * come from here.
         */
        fun blocker(enabled: Boolean, hasPermission: Boolean, precise: Boolean): DeliveryLocationIssue? = when {
            !enabled -> SYSTEM_DISABLED
            !hasPermission -> PERMISSION_REQUIRED
            !precise -> PRECISE_REQUIRED
            else -> null
        }
    }
}
