/*
 * Customer debt and empty-box totals, both held as strings rather than numbers.
 */
package com.zendalia.deviceinfo.data

data class StoreCurrentCustomerStatisticsData(
    val totalDebt: String,
    val emptyBoxes: String,
)
