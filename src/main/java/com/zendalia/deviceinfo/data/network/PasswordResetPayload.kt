/*
 * Serializable payload with a single flag reporting whether a password reset took place.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetPayload(
    val reset: Boolean,
)
