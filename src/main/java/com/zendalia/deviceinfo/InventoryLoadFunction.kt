/*
 * Fetches the active store's inventory history from the business repository and reduces it to the
 * values of its first entry.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.StoreInventoryValuesData

// Loads only the most recent inventory record and returns its values.
internal class InventoryLoadFunction(
    private val coordinator: BusinessOpeningCheckPageCoordinator
) {
    /**
     * Null when the history list is empty, since firstOrNull yields null and ?.values passes it
     * on.
     */
    suspend operator fun invoke(): StoreInventoryValuesData? {
        return coordinator.businessRepository
            .loadInventoryHistory(coordinator.activeStoreId, 1)
            .firstOrNull()
            ?.values
    }
}
