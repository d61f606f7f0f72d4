/*
 * Serializable per-store counts of pending deliveries and shipments plus a total, with nothing
 * checking that they agree.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StorePendingCollectionSummaryPayload(
    val storeId: String,
    val deliveryCount: Int,
    val shipmentCount: Int,
    val totalCount: Int,
)
