/*
 * Serializable description of a payment method and whether it is enabled.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * qrFileKey and paymentInformation default to empty strings when not supplied.
 */
@Serializable
data class StorePaymentMethodRequestPayload(
    val key: String,
    val type: String,
    val name: String,
    val enabled: Boolean,
    val qrFileKey: String = "",
    val paymentInformation: String = "",
)
