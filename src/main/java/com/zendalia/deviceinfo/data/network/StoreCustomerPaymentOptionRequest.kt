/*
 * Serializable payment option request body; payment information and QR file key default to empty
 * strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreCustomerPaymentOptionRequest(
    val id: String,
    val name: String,
    val payeeName: String,
    val paymentInformation: String = "",
    val qrFileKey: String = ""
)
