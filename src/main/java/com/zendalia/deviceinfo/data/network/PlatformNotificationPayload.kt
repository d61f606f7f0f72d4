/*
 * Describes one platform notification as serialized over the network: its text, status and
 * timestamps, plus settings for an optional interaction such as a poll, with its options, the
 * caller's response and the results.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * When decoding, any field with a default may be missing from the input and takes that default, so
 * a plain notification needs only the key, category, status, title, content, version and both
 * timestamps.
 */
@Serializable
data class PlatformNotificationPayload(
    val notificationKey: String,
    val category: String,
    val status: String,
    val title: String,
    val content: String,
    val version: Long,
    val readAt: String? = null,
    val createdAt: String,
    val updatedAt: String,
    val interactionType: String = "NONE",
    val pollMode: String = "SINGLE",
    val resultVisibility: String = "PRIVATE",
    val maxChoices: Int = 1,
    val closesAt: String? = null,
    val isClosed: Boolean = false,
    val options: List<NotificationOptionPayload> = emptyList(),
    val myResponse: NotificationResponsePayload? = null,
    val results: NotificationResultsPayload? = null,
)
