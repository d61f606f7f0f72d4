/*
 * Builds inventory records, rejecting a non-positive id or time and trimming the remark to at most
 * 200 characters, and orders a history newest first with one record per id.
 */
package com.zendalia.deviceinfo.ui

internal const val STORE_INVENTORY_REMARK_MAX_LENGTH = 200

internal fun createStoreInventoryRecord(
    id: Long,
    recordedAtEpochMillis: Long,
    snapshot: StoreInventorySnapshot,
    remark: String
): StoreInventoryRecord {
    require(id > 0) { "盘点记录标识必须大于零" }
    require(recordedAtEpochMillis > 0) { "盘点时间必须大于零" }
    return StoreInventoryRecord(
        id = id,
        recordedAtEpochMillis = recordedAtEpochMillis,
        snapshot = snapshot,
        remark = remark.trim().take(STORE_INVENTORY_REMARK_MAX_LENGTH)
    )
}

/**
 * Sorting before distinctBy means that, for a repeated id, the copy with the latest time is kept.
 */
internal fun sortStoreInventoryHistory(records: List<StoreInventoryRecord>): List<StoreInventoryRecord> =
    records
        .sortedWith(compareByDescending<StoreInventoryRecord> { it.recordedAtEpochMillis }.thenByDescending { it.id })
        .distinctBy { it.id }
