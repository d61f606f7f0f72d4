/*
 * Serializable request pairing a client request id and expected version with optional direction,
 * reason and cancellation action.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * When decoding, absent fields take their empty-string or null defaults.
 */
@Serializable
data class CustomerDeliveryTaskMutationRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val direction: String = "",
    val reason: String = "",
    val cancellationAction: String? = null,
)
