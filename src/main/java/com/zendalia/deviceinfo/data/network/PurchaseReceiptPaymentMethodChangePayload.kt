/*
 * Serializable payload pairing a receipt key with a payment method and a payment version.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseReceiptPaymentMethodChangePayload(
    val receiptKey: String,
    val paymentMethod: String,
    val paymentVersion: Long
)
