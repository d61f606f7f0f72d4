/*
 * Serializable result pairing a purchase receipt record with its store task, plus payment-request
 * status and cash amounts.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Defaults fill absent payment fields when decoding, and amounts stay decimal strings such as
 * "0.00".
 */
@Serializable
data class PurchaseReceiptResultPayload(
    val record: PurchaseReceiptPayload,
    val task: StoreTaskPayload,
    val createdStorePaymentRequest: Boolean = false,
    val cashReservedAmount: String = "0.00",
    val paymentRequestStatus: String = "",
    val availableCashAmount: String? = null
)
