/*
 * Reads today's price for the store id the coordinator currently holds as active, through its
 * business repository.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.TodayPriceData

// Loads today's price of the active store.
internal class PriceLoadFunction(
    private val coordinator: BusinessOpeningCheckPageCoordinator
) {
    suspend operator fun invoke(): TodayPriceData {
        return coordinator.businessRepository.loadTodayPrice(coordinator.activeStoreId)
    }
}
