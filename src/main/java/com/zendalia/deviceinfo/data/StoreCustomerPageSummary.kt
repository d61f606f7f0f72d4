/*
 * Holds summary totals for a store-customer page: the count, customer and store debt as
 * BigDecimal, the box balance and per-key counts.
 */
package com.zendalia.deviceinfo.data

import java.math.BigDecimal

data class StoreCustomerPageSummary(
    val totalCount: Long,
    val customerDebt: BigDecimal,
    val storeDebt: BigDecimal,
    val emptyBoxBalance: Long,
    val groupCounts: Map<String?, Long>,
    val todayTaskDate: String? = null,
    val todayTaskGroupCounts: Map<String?, Long>? = null,
    val pendingTaskGroupCounts: Map<String?, Long>? = null
)
