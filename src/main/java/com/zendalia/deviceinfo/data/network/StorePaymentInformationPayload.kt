/*
 * Serializable data holder for one payment record.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Amount is kept as a string, and paymentDetails falls back to null when absent from decoded
 * input.
 */
@Serializable
data class StorePaymentInformationPayload(
    val paymentId: String,
    val paymentReason: String,
    val version: Long,
    val amount: String,
    val method: String,
    val paymentDetails: PurchasePaymentDetailsPayload? = null,
)
