/*
 * Serializable holder for an unread notification count and whether any unread item is urgent.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PlatformNotificationSummaryPayload(val unreadCount: Long, val hasUnreadUrgent: Boolean)
