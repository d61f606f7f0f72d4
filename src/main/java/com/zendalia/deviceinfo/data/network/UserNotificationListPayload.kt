/*
 * Serializable container for a notification list plus an optional nextBeforeId.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when either field is missing from input.
 */
@Serializable
data class UserNotificationListPayload(
    val notifications: List<UserNotificationPayload> = emptyList(),
    val nextBeforeId: Long? = null,
)
