/*
 * Holds one decoded page of pending selection tasks for a store and business date, with optional
 * group pages and summary.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Only the first five fields are required when decoding; absent lists decode empty, an absent
 * cursor decodes blank, and an absent summary decodes null.
 */
@Serializable
data class PendingSelectionPagePayload(
    val snapshotKey: String,
    val storeId: String,
    val businessDate: String,
    val expiresAt: String,
    val taskType: String,
    val tasks: List<PendingSelectionTaskPayload> = emptyList(),
    val groupPages: List<PendingSelectionGroupPagePayload> = emptyList(),
    val nextCursor: String = "",
    val summary: PendingSelectionSummaryPayload? = null
)
