/*
 * Serializable code-send result whose fields all default, e.g. a 60-second resend wait and
 * four-digit code.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class VerificationCodePayload(
    val debugCode: String = "",
    val challengeId: String = "",
    val expiresAt: String = "",
    val resendAfterSeconds: Int = 60,
    val codeLength: Int = 4,
)
