/*
 * Serializable inventory snapshot for one store, nesting its values and optional customer
 * statistics.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreCurrentInventoryPayload(
    val storeId: String,
    val values: StoreCurrentInventoryValuesPayload?,
    val customerStatistics: StoreCurrentCustomerStatisticsPayload? = null
)
