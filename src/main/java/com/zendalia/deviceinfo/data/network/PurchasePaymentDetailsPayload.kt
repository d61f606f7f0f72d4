/*
 * Carries a purchase's payment details as a serializable record in which only method, name and
 * payeeName are required.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding and then take null, empty strings or false.
 */
@Serializable
data class PurchasePaymentDetailsPayload(
    val method: String,
    val name: String,
    val payeeName: String,
    val optionId: String? = null,
    val paymentInformation: String = "",
    val qrFileKey: String = "",
    val qrPublicUrl: String = "",
    val customerProfileVersion: Long? = null,
    val storeTransfer: Boolean = false,
)
