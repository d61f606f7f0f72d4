/*
 * Holds the unread notification count and whether any unread notification is urgent.
 */
package com.zendalia.deviceinfo.data

data class PlatformNotificationSummaryData(
    val unreadCount: Long,
    val hasUnreadUrgent: Boolean
)
