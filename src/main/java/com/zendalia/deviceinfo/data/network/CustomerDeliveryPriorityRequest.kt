/*
 * Serializable payload holding a priority string, a client request id and an expected version.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerDeliveryPriorityRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val priority: String
)
