/*
 * Serializable payload pairing a target position and expected version with a client request ID.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Group defaults to null, so it may be omitted when constructing or decoding.
 */
@Serializable
data class CustomerDeliveryOrderChange(
    val targetPosition: Int,
    val expectedVersion: Long,
    val clientRequestId: String,
    val group: String? = null
)
