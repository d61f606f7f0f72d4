/*
 * Serializable record carrying an id and a phone number, both required strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class UserPayload(
    val id: String,
    val phone: String,
)
