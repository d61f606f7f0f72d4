/*
 * Holds one serializable home-page snapshot per store, user, date and tab, with untyped JSON
 * content and a paging cursor.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only header has a default, so decoding requires every other key.
 */
@Serializable
data class PurchaseHomePagePayload(
    val storeId: String,
    val userId: String,
    val businessDate: String,
    val snapshotAt: String,
    val tab: String,
    val content: JsonElement,
    val nextCursor: String,
    val header: PurchaseHomeHeader? = null,
)
