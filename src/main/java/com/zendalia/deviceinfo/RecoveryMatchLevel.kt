/*
 * Match strength categories, each paired with its display label.
 */
package com.zendalia.deviceinfo

enum class RecoveryMatchLevel(val label: String) {
    LOW("低度匹配"),
    MEDIUM("中度匹配"),
    HIGH("高度匹配"),
    UNKNOWN("匹配度未知"),
}
