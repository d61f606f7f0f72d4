/*
 * Serializable request body carrying a phone, purpose, verification code and optional challenge
 * id.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class VerificationCodeValidationRequest(
    val phone: String,
    val purpose: String,
    val verificationCode: String,
    val challengeId: String? = null
)
