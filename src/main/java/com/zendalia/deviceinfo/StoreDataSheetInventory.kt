/*
 * Loads the current inventory snapshot for activeStoreId through the app container's
 * storeBusinessRepository, and it can only be called from a coroutine.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.StoreCurrentInventoryData

internal suspend fun MainActivity.loadStoreCurrentInventory(): StoreCurrentInventoryData =
    appContainer().storeBusinessRepository.loadCurrentInventorySnapshot(activeStoreId)
