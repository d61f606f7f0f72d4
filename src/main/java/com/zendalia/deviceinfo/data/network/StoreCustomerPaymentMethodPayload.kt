/*
 * Serializable payment method record; every field except method defaults to an empty string, so
 * input lacking them still decodes.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreCustomerPaymentMethodPayload(
    val method: String,
    val payeeName: String = "",
    val paymentInformation: String = "",
    val qrFileKey: String = "",
    val qrPublicUrl: String = "",
)
