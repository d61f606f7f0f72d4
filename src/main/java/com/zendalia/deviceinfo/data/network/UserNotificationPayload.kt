/*
 * Describes one user notification as serialized data, keeping its identifiers, text and timestamps
 * as plain strings without parsing them.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Fields that default to null may be missing from the input, but decoding fails if any field
 * without a default is missing.
 */
@Serializable
data class UserNotificationPayload(
    val id: Long,
    val notificationKey: String,
    val userId: String,
    val storeId: String,
    val businessProcessId: String,
    val businessProcessKey: String,
    val taskKey: String? = null,
    val notificationType: String,
    val title: String,
    val body: String,
    val resourceVersion: Long? = null,
    val createdAt: String,
    val readAt: String? = null,
    val dismissedAt: String? = null,
    val updatedAt: String
)
