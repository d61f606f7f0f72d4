/*
 * Runs a price loader through the coordinator's shared loadSource step, tagged TODAY_PRICE, and
 * returns its result; the return type admits null though the loader's does not.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.TodayPriceData
import kotlinx.coroutines.CoroutineScope

internal class PriceRequest(
    private val coordinator: BusinessOpeningCheckPageCoordinator
) {
    suspend operator fun invoke(scope: CoroutineScope): TodayPriceData? {
        val loader = com.zendalia.deviceinfo.PriceLoadFunction(coordinator)
        return coordinator.loadSource(
            com.zendalia.deviceinfo.BusinessOpeningDataSource.TODAY_PRICE,
            loader::invoke
        )
    }
}
