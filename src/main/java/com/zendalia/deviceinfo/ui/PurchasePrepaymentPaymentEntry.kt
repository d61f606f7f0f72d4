/*
 * One configured payment method with its payee, QR link and text instructions.
 */
package com.zendalia.deviceinfo.ui

data class PurchasePrepaymentPaymentEntry(
    val method: PurchasePrepaymentMethod,
    val payeeName: String,
    val qrPublicUrl: String,
    val paymentInformation: String
)
