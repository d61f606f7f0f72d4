/*
 * Holds one platform notification: key, category, title, content, version and string timestamps,
 * with nullable readAt and a default-constructed interaction.
 */
package com.zendalia.deviceinfo.data

data class PlatformNotificationData(
    val notificationKey: String,
    val category: String,
    val title: String,
    val content: String,
    val version: Long,
    val readAt: String?,
    val createdAt: String,
    val updatedAt: String,
    val interaction: NotificationInteractionData = NotificationInteractionData(),
)
