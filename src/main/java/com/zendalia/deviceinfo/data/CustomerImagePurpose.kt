/*
 * Lists each upload purpose with its API identifier and the MIME type of the image encoded for it:
 * WEBP for store images, PNG otherwise.
 */
package com.zendalia.deviceinfo.data

enum class CustomerImagePurpose(
    val apiValue: String,
    val outputMimeType: String,
) {
    STORE_IMAGE("store-image", "image/webp"),
    PAYMENT_QR("payment-qr", "image/png"),
    RECHARGE_EVIDENCE("recharge-evidence", "image/png"),
    OPERATING_LOSS_EVIDENCE("operating-loss-evidence", "image/png"),
    PRINTER_LOGO("printer-brand-logo", "image/png"),
}
