/*
 * Serializable page of inventory records; nextCursor decodes to null when the field is absent.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreInventoryHistoryPayload(
    val records: List<StoreInventoryPayload>,
    val nextCursor: StoreInventoryCursorPayload? = null,
)
