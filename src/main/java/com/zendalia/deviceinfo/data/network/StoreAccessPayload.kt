/*
 * Serializable store access record whose id, code, name and role are all required strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreAccessPayload(
    val id: String,
    val code: String,
    val name: String,
    val role: String,
)
