/*
 * Serializable record of a user-defined payment QR code image, enabled by default.
 */
package com.zendalia.deviceinfo.ui

import kotlinx.serialization.Serializable

@Serializable
data class CustomPaymentQrCode(
    val id: Long,
    val name: String,
    val imageUri: String,
    val serverKey: String = "",
    val enabled: Boolean = true,
)
