/*
 * Holds one serializable page of nearby tasks with its store, user, trip and revision fields and a
 * cursor string.
 */
package com.zendalia.deviceinfo.nearby

import com.zendalia.deviceinfo.data.network.DeliveryPendingCard
import com.zendalia.deviceinfo.data.network.PurchasePendingCard
import kotlinx.serialization.Serializable

/**
 * The two card fields default to null, so input without them still decodes; every other field is
 * required.
 */
@Serializable
data class NearbyPage(
    val storeId: String,
    val userId: String,
    val taskType: String,
    val tripKey: String,
    val revision: String,
    val group: String,
    val enabled: Boolean,
    val items: List<NearbyTask>,
    val nextCursor: String,
    val deliveryCard: DeliveryPendingCard? = null,
    val purchaseCard: PurchasePendingCard? = null,
)
