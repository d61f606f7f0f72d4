/*
 * Pairs an operation name with raw JSON whose shape the reader must decide.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class CustomerChangeCommand(
    val operation: String,
    val payload: JsonElement
)
