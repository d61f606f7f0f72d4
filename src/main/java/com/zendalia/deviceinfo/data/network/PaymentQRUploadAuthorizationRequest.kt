/*
 * Serializable request describing a payment QR file upload for a channel, with its type and byte
 * size.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Callers may omit activationMode, which then defaults to "IMMEDIATE".
 */
@Serializable
data class PaymentQRUploadAuthorizationRequest(
    val clientRequestId: String,
    val channelType: String,
    val channelKey: String,
    val mimeType: String,
    val fileSize: Long,
    val activationMode: String = "IMMEDIATE",
)
