/*
 * Copies new-store setup flags onto the store page, either from launch Intent extras or from a
 * completion snapshot. Missing extras read as false, so an Intent without them shows setup as not
 * required and both steps incomplete.
 */
package com.zendalia.deviceinfo

import android.content.Intent

import com.zendalia.deviceinfo.data.StoreSetupCompletionSnapshot
import com.zendalia.deviceinfo.ui.StorePageView

internal fun StorePageView.applySetupState(intent: Intent) {
    setNewStoreSetupRequired(
        intent.getBooleanExtra("com.zendalia.deviceinfo.NEW_STORE_SETUP_REQUIRED", false)
    )
    setNewStoreSetupCompletionStates(
        basicSettingsCompleted = intent.getBooleanExtra("com.zendalia.deviceinfo.BASIC_SETTINGS_COMPLETED", false),
        storeInventoryCompleted = intent.getBooleanExtra("com.zendalia.deviceinfo.STORE_INVENTORY_COMPLETED", false)
    )
}

/**
 * Updates only the two completion flags and leaves the setup-required flag as set earlier.
 */
internal fun StorePageView.applySetupCompletion(completion: StoreSetupCompletionSnapshot) {
    setNewStoreSetupCompletionStates(
        basicSettingsCompleted = completion.basicSettingsCompleted,
        storeInventoryCompleted = completion.storeInventoryCompleted
    )
}
