/*
 * Request body for a customer delivery return refund, serialized with kotlinx.serialization.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Weight and deduction are serialized as strings, not numbers.
 */
@Serializable
data class CustomerDeliveryReturnRefundRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val returnWeightKg: String,
    val returnedEmptyBoxes: Int,
    val deductionAmount: String
)
