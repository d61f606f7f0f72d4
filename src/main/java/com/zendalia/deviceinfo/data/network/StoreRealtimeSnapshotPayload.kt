/*
 * Serializable realtime snapshot: tasks and notifications default to empty when omitted, but
 * businessProcess and lastEventId are required.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreRealtimeSnapshotPayload(
    val businessProcess: StoreBusinessProcessPayload,
    val tasks: List<StoreTaskPayload> = emptyList(),
    val notifications: List<UserNotificationPayload> = emptyList(),
    val lastEventId: Long
)
