/*
 * Pairs an event type string with a nullable id and raw JSON payload.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.json.JsonElement

data class StoreSocketEvent(
    val type: String,
    val eventId: Long?,
    val payload: JsonElement?
)
