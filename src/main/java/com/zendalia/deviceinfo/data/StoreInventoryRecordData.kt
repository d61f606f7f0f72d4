/*
 * Pairs one stored inventory snapshot with its store, client request id, record time in epoch
 * milliseconds and remark.
 */
package com.zendalia.deviceinfo.data

data class StoreInventoryRecordData(
    val id: Long,
    val storeId: String,
    val clientRequestId: String,
    val recordedAtEpochMillis: Long,
    val values: StoreInventoryValuesData,
    val remark: String,
)
