/*
 * Serializable record of one task preparation change, pairing before and after snapshots with the
 * task version.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreTaskPreparationAdjustmentPayload(
    val id: String,
    val taskKey: String,
    val before: StoreTaskPreparationSnapshotPayload,
    val after: StoreTaskPreparationSnapshotPayload,
    val taskVersion: Long,
    val createdAt: String
)
