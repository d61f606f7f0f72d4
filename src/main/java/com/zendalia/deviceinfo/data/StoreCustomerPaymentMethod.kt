/*
 * Holds one payment method with payee details plus its QR key and URL.
 */
package com.zendalia.deviceinfo.data

data class StoreCustomerPaymentMethod(
    val method: String,
    val payeeName: String,
    val paymentInformation: String,
    val qrFileKey: String,
    val qrPublicUrl: String
)
