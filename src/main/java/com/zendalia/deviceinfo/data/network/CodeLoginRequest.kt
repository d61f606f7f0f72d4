/*
 * Serializable code-login body carrying phone, verification code and device id, plus client
 * context that defaults to null.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CodeLoginRequest(
    val phone: String,
    val verificationCode: String,
    val deviceId: String,
    val clientContext: LoginClientContextPayload? = null
)
