/*
 * Serializable request body pairing a phone number with the verification code's purpose.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class VerificationCodeRequest(
    val phone: String,
    val purpose: String,
)
