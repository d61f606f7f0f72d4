/*
 * Serializable outcome of one online request; status, body and operation default to 0, null and
 * empty when absent.
 */
package com.zendalia.deviceinfo.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class OnlineRequestResolution(
    val requestId: String,
    val state: String,
    val responseStatus: Int = 0,
    val responseBody: JsonElement? = null,
    val operation: String = ""
)
