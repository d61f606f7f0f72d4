/*
 * One serializable reminder; no field has a default, so decoding needs all four fields.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class UrgentNotificationReminderPayload(
    val notificationKey: String,
    val title: String,
    val version: Long,
    val createdAt: String
)
