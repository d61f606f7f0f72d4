/*
 * Holds one delivery home page response decoded with kotlinx.serialization; the first seven
 * properties must be present in the JSON, while header, groups and collectionPage become null when
 * missing.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * content stays an undecoded JsonElement, so the code that reads it decides its shape.
 */
@Serializable
data class DeliveryHomePagePayload(
    val storeId: String,
    val userId: String,
    val businessDate: String,
    val snapshotAt: String,
    val tab: String,
    val group: String,
    val content: JsonElement,
    val nextCursor: String,
    val header: DeliveryHomeHeader? = null,
    val groups: List<DeliveryPendingGroup>? = null,
    val collectionPage: DeliveryCollectionPagePayload? = null
)
