/*
 * Bundles inventory values and a remark with the sync status they were saved under.
 */
package com.zendalia.deviceinfo.data

data class StoreInventorySaveData(
    val values: StoreInventoryValuesData,
    val remark: String,
    val syncStatus: InventorySyncStatus,
)
