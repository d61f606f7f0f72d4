/*
 * Serializable payment-method request; only method is required, and the other fields default to
 * empty strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreCustomerPaymentMethodRequest(
    val method: String,
    val payeeName: String = "",
    val paymentInformation: String = "",
    val qrFileKey: String = ""
)
