/*
 * Immutable value record for one store payment method and its stored QR image, with optional file
 * metadata.
 */
package com.zendalia.deviceinfo.data

/**
 * Leaving out available makes it equal enabled.
 */
data class StorePaymentMethodData(
    val key: String,
    val type: String,
    val name: String,
    val enabled: Boolean,
    val qrFileKey: String,
    val qrPublicUrl: String,
    val paymentInformation: String,
    val qrObjectHash: String = "",
    val qrFileSize: Long = 0L,
    val qrMimeType: String = "",
    val qrIntegrityAlgorithm: String = "",
    val available: Boolean = enabled,
    val unavailableReason: String = "",
    val qrFileStatus: String = "",
)
