/*
 * A saved inventory count holding an id, a time in epoch milliseconds, the value snapshot and a
 * remark.
 */
package com.zendalia.deviceinfo.ui

data class StoreInventoryRecord(
    val id: Long,
    val recordedAtEpochMillis: Long,
    val snapshot: StoreInventorySnapshot,
    val remark: String
)
