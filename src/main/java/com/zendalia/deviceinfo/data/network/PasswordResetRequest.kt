/*
 * Serializable password-reset body holding a verification token, a new password, its confirmation
 * and a client request id.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetRequest(
    val verificationToken: String,
    val password: String,
    val confirmation: String,
    val clientRequestId: String
)
