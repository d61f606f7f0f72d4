/*
 * Serializable wrapper pairing an error body with a required request identifier.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorEnvelope(
    val error: ApiErrorBody,
    val requestId: String
)
