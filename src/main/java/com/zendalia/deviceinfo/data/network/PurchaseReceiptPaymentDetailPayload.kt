/*
 * Holds one serializable payment entry of a purchase receipt, with every value kept as a string.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * When decoding, operatorName and operatedAt may be absent; they then default to null.
 */
@Serializable
data class PurchaseReceiptPaymentDetailPayload(
    val amount: String,
    val method: String,
    val status: String,
    val operatorName: String? = null,
    val operatedAt: String? = null
)
