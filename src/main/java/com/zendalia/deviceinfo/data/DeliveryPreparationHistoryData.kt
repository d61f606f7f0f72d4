/*
 * Holds the initial loading, its later replenishments and the business time zone used to show
 * them.
 */
package com.zendalia.deviceinfo.data

import java.time.ZoneId

data class DeliveryPreparationHistoryData(
    val initialLoading: DeliveryClosingPreparationData,
    val replenishments: List<DeliveryClosingReplenishmentData>,
    val timezone: ZoneId,
)
