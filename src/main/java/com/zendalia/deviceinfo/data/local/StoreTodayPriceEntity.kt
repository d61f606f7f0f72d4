/*
 * Holds a store's purchase, delivery and retail prices for one date as set by the server, and
 * refuses on construction any blank id, a non-positive price or timestamp, or an unparsable date
 * or time zone.
 */
package com.zendalia.deviceinfo.data.local

import java.time.LocalDate
import java.time.ZoneId

data class StoreTodayPriceEntity(
    val storeId: String,
    val serverRecordId: String,
    val priceDate: String,
    val businessTimezone: String,
    val purchasePriceMinor: Long,
    val deliveryPriceMinor: Long,
    val retailPriceMinor: Long,
    val serverSetAt: Long,
    val cachedAt: Long,
) {
    init {
        require(storeId.isNotBlank() && serverRecordId.isNotBlank())
        // Both calls throw when the value is malformed.
        LocalDate.parse(priceDate)
        ZoneId.of(businessTimezone)
        require(
            purchasePriceMinor > 0 &&
                deliveryPriceMinor > 0 &&
                retailPriceMinor > 0,
        )
        require(serverSetAt > 0 && cachedAt > 0)
    }
}
