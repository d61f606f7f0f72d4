/*
 * Runs an inventory loader through the coordinator's shared loadSource step, tagged INVENTORY, and
 * returns that step's result, which may already be null from the loader.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.StoreInventoryValuesData
import kotlinx.coroutines.CoroutineScope

internal class InventoryRequest(
    private val coordinator: BusinessOpeningCheckPageCoordinator
) {
    suspend operator fun invoke(scope: CoroutineScope): StoreInventoryValuesData? {
        val loader = com.zendalia.deviceinfo.InventoryLoadFunction(coordinator)
        return coordinator.loadSource(
            com.zendalia.deviceinfo.BusinessOpeningDataSource.INVENTORY,
            loader::invoke
        )
    }
}
