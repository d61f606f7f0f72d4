/*
 * Serializable history for one task key, holding an initial loading snapshot, a list of
 * replenishment adjustments, and a business timezone string.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryPreparationHistoryPayload(
    val taskKey: String,
    val businessTimezone: String,
    val initialLoading: StoreTaskPreparationSnapshotPayload,
    val replenishments: List<StoreTaskPreparationAdjustmentPayload>
)
