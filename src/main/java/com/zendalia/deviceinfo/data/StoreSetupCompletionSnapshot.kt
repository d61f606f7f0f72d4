/*
 * Records which of two store setup steps are done; both start as not completed.
 */
package com.zendalia.deviceinfo.data

data class StoreSetupCompletionSnapshot(
    val basicSettingsCompleted: Boolean = false,
    val storeInventoryCompleted: Boolean = false
)
