/*
 * Serializable payment option; id, name and payeeName are required, while the payment and QR
 * fields default to empty strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreCustomerPaymentOptionPayload(
    val id: String,
    val name: String,
    val payeeName: String,
    val paymentInformation: String = "",
    val qrFileKey: String = "",
    val qrPublicUrl: String = ""
)
