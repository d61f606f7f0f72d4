/*
 * Serializable request that carries a client request id and an expected version as a Long.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseCashPrepaymentConfirmationRequest(
    val clientRequestId: String,
    val expectedVersion: Long
)
