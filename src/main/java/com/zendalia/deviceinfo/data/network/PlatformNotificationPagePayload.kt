/*
 * Serializable page of notifications; missing keys decode to an empty list and a null cursor.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PlatformNotificationPagePayload(
    val items: List<PlatformNotificationPayload> = emptyList(),
    val nextCursor: String? = null
)
