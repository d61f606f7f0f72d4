/*
 * Serializable payload with a single flag reporting whether the password was changed.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PasswordChanged(
    val changed: Boolean,
)
