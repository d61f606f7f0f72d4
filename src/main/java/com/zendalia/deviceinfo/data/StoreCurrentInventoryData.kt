/*
 * The store's current inventory, where the values and the customer statistics may each be null.
 */
package com.zendalia.deviceinfo.data

data class StoreCurrentInventoryData(
    val values: StoreInventoryValuesData?,
    val customerStatistics: StoreCurrentCustomerStatisticsData? = null,
)
