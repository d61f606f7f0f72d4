/*
 * Serializable request pairing a token and a mode with an action string.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PaymentInterlockRequest(
    val token: String,
    val mode: String,
    val action: String
)
