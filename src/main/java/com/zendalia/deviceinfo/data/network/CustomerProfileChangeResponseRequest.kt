/*
 * Serializable request body holding a single action string, encoded as one JSON field.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerProfileChangeResponseRequest(
    val action: String
)
