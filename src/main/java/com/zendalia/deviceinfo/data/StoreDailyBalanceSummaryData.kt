/*
 * Holds a store's daily totals for retail, shipments, other income and expense, plus the overall
 * income and expense.
 */
package com.zendalia.deviceinfo.data

import java.math.BigDecimal

data class StoreDailyBalanceSummaryData(
    val retailIncome: BigDecimal,
    val shipmentReceivable: BigDecimal,
    val otherIncome: BigDecimal,
    val expense: BigDecimal,
    val storeIncomeTotal: BigDecimal,
    val storeExpenseTotal: BigDecimal,
)
