/*
 * Serializable deposit request with a text amount, a request id and one expected version, but no
 * balance version.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerDeliveryDepositRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val depositAmount: String,
)
