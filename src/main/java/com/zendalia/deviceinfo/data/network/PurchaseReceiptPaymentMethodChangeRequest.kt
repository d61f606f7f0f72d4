/*
 * Serializable payload holding a request id, expected version and payment method.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Generated serializer uses these property names as keys by default.
 */
@Serializable
data class PurchaseReceiptPaymentMethodChangeRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val paymentMethod: String
)
