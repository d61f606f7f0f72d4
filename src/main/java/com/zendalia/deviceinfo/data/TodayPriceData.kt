/*
 * Store prices for one date, kept as strings, with the server-set time in epoch milliseconds.
 */
package com.zendalia.deviceinfo.data

data class TodayPriceData(
    val storeId: String,
    val serverRecordId: String,
    val priceDate: String,
    val businessTimezone: String,
    val purchasePrice: String,
    val deliveryPrice: String,
    val retailPrice: String,
    val serverSetAtEpochMillis: Long,
)
