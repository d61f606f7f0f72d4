/*
 * Serializable record holding an id, a process key and a start time, all as strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreHomeBusinessPayload(
    val id: String,
    val processKey: String,
    val startedAt: String
)
