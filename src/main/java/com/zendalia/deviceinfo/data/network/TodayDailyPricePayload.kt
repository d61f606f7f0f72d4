/*
 * Serializable payload pairing an optional DailyPricePayload with two date strings and a flag.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to null or false.
 */
@Serializable
data class TodayDailyPricePayload(
    val price: DailyPricePayload? = null,
    val effectiveDate: String? = null,
    val sourcePriceDate: String? = null,
    val inherited: Boolean = false
)
