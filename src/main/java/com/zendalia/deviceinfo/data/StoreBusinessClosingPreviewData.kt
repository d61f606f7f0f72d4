/*
 * Combines a process, its closing check, optional current inventory and a check version.
 */
package com.zendalia.deviceinfo.data

data class StoreBusinessClosingPreviewData(
    val process: StoreBusinessProcessData,
    val check: StoreBusinessClosingCheckData,
    val currentInventory: StoreInventoryValuesData?,
    val checkVersion: String,
)
