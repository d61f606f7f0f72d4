/*
 * Serializable registration payload that pairs a phone number, verification code and password with
 * a device ID.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * clientContext defaults to null, so decoded input may leave out that key.
 */
@Serializable
data class RegisterRequest(
    val phone: String,
    val verificationCode: String,
    val password: String,
    val deviceId: String,
    val clientContext: LoginClientContextPayload? = null,
)
