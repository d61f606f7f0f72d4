/*
 * Serializable request body confirming a delivery payment at an expected version; method type and
 * key default to empty strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerDeliveryPaymentConfirmationRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val methodType: String = "",
    val paymentMethodKey: String = "",
)
