/*
 * One user notification; taskKey, readAt and dismissedAt are null when absent, and timestamps are
 * kept as strings.
 */
package com.zendalia.deviceinfo.data

data class UserNotificationData(
    val id: Long,
    val notificationKey: String,
    val taskKey: String?,
    val title: String,
    val body: String,
    val createdAt: String,
    val readAt: String?,
    val dismissedAt: String?,
)
