/*
 * Serializable request body pairing a verification token with a client-generated request id.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SupportSessionRequest(
    val verificationToken: String,
    val clientRequestId: String,
)
