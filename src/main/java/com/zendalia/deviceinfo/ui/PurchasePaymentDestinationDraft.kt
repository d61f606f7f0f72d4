/*
 * Immutable record of a payment destination's key, names, QR URI and information text.
 */
package com.zendalia.deviceinfo.ui

internal data class PurchasePaymentDestinationDraft(
    val key: String,
    val name: String,
    val payeeName: String,
    val qrUri: String,
    val information: String,
)
