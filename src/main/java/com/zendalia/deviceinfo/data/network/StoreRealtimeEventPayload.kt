/*
 * Serializable payload in which only resourceType is required; resourceKey and resourceVersion
 * default to null when absent.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreRealtimeEventPayload(
    val resourceType: String,
    val resourceKey: String? = null,
    val resourceVersion: Long? = null
)
