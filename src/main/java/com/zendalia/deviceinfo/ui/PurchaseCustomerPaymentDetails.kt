/*
 * Holds the chosen payment method, its QR code URIs or free-text information, and optional payee
 * names.
 */
package com.zendalia.deviceinfo.ui

internal data class PurchaseCustomerPaymentDetails(
    val method: PurchaseCustomerPaymentMethod?,
    val wechatQrCodeUri: String,
    val alipayQrCodeUri: String,
    val otherPaymentInformation: String,
    val wechatPayeeName: String? = null,
    val alipayPayeeName: String? = null
)
