/*
 * Serializable cursor of two strings, recordedAt and id, used as the history's nextCursor.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreInventoryCursorPayload(
    val recordedAt: String,
    val id: String,
)
