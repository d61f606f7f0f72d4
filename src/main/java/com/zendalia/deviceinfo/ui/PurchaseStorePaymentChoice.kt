/*
 * One store payment option with its key, title, payee, QR link and information text.
 */
package com.zendalia.deviceinfo.ui

data class PurchaseStorePaymentChoice(
    val key: String,
    val title: String,
    val payeeName: String,
    val qrUrl: String,
    val information: String
)
