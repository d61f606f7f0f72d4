/*
 * Serializable password-login body; clientContext defaults to null and sessionContextVersion to 1
 * when the caller omits them.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PasswordLoginRequest(
    val phone: String,
    val password: String,
    val deviceId: String,
    val clientContext: LoginClientContextPayload? = null,
    val sessionContextVersion: Int = 1,
)
