/*
 * Serializable request body switching a delivery's payment method key at an expected version, with
 * an optional expected payment-configuration version defaulting to null.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerDeliveryPaymentMethodChangeRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val paymentMethodKey: String,
    val expectedPaymentConfigurationVersion: Long? = null,
)
