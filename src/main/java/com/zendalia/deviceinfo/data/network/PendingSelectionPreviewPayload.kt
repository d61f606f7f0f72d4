/*
 * Holds a serializable preview of one store's pending selection for a business date, with counts,
 * chips and assignees.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * The kotlinx plugin generates this serializer, so both nested payload types must also be
 * serializable.
 */
@Serializable
data class PendingSelectionPreviewPayload(
    val snapshotKey: String,
    val storeId: String,
    val businessDate: String,
    val expiresAt: String,
    val taskCount: Int,
    val customerCount: Int,
    val chips: List<PendingSelectionChipPayload>,
    val assignees: List<PendingSelectionRecipientPayload>
)
