/*
 * Serializable payment-method description with version, name, type and information text, plus QR
 * context that defaults to null.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CollectionPaymentContext(
    val version: Long,
    val methodName: String,
    val methodType: String,
    val information: String,
    val qr: PaymentQrContext? = null
)
