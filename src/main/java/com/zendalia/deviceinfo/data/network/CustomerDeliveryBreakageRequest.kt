/*
 * Serializable breakage deduction request carrying a client request id, expected version, string
 * amount and reason.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerDeliveryBreakageRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val deductionAmount: String,
    val reason: String,
)
