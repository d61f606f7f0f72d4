/*
 * Bundles a prepayment method choice with payee, QR, payment details and an optional contact.
 */
package com.zendalia.deviceinfo.ui

internal data class PurchasePrepaymentPaymentUpdate(
    val method: PurchasePrepaymentMethod,
    val payeeName: String,
    val qrUri: String,
    val paymentInformation: String,
    val setAsPreferred: Boolean,
    val contactName: String? = null,
)
