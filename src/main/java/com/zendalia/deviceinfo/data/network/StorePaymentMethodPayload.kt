/*
 * Holds one payment method as a kotlinx-serialization record: its identity, enabled and
 * availability flags, details of an optional QR file, and payment text.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Decoding requires only key, type, name and enabled; any other property that is absent takes its
 * default of null, an empty string or zero.
 */
@Serializable
data class StorePaymentMethodPayload(
    val key: String,
    val type: String,
    val name: String,
    val enabled: Boolean,
    val available: Boolean? = null,
    val unavailableReason: String = "",
    val qrFileKey: String = "",
    val qrPublicUrl: String = "",
    val qrObjectKey: String = "",
    val qrMimeType: String = "",
    val qrFileSize: Long = 0,
    val qrObjectHash: String = "",
    val qrIntegrityAlgorithm: String = "",
    val qrFileStatus: String = "",
    val paymentInformation: String = "",
    val configuredEnabled: Boolean? = null,
)
