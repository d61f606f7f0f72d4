/*
 * Holds one cached user notification as immutable values, with its timestamps kept as strings
 * rather than parsed dates.
 */
package com.zendalia.deviceinfo.data.local

/**
 * As a data class, equality and copy() cover all fourteen fields, timestamps included.
 */
data class UserNotificationCacheEntity(
    val notificationKey: String,
    val serverNotificationId: Long,
    val accountId: String,
    val storeId: String,
    val businessProcessKey: String,
    val taskKey: String?,
    val notificationType: String,
    val title: String,
    val body: String,
    val resourceVersion: Long?,
    val createdAt: String,
    val readAt: String?,
    val dismissedAt: String?,
    val updatedAt: String
)
