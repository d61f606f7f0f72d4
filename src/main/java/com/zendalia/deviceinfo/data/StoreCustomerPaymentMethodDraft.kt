/*
 * Editable payment method that pairs the original QR key with a chosen image URI.
 */
package com.zendalia.deviceinfo.data

data class StoreCustomerPaymentMethodDraft(
    val method: String,
    val payeeName: String,
    val paymentInformation: String,
    val originalQrFileKey: String,
    val qrUri: String
)
