/*
 * Serializable request body confirming a delivery collection; combined payments and payment method
 * key default to empty.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * With default kotlinx Json settings, fields left at their defaults are omitted when encoded.
 */
@Serializable
data class DeliveryCollectionConfirmationRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val methodType: String,
    val collectionScene: String,
    val combinedPayments: List<DeliveryCombinedPayment> = emptyList(),
    val paymentMethodKey: String = "",
)
