/*
 * Serializable verification outcome; token and expiry default to empty strings, so decoding still
 * succeeds when they are absent.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class VerificationCodeValidationPayload(
    val verified: Boolean,
    val verificationToken: String = "",
    val expiresAt: String = "",
)
