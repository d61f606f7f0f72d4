/*
 * Immutable summary of one finished delivery or purchase process, with its counts and its money
 * totals held as BigDecimal.
 */
package com.zendalia.deviceinfo.data

import java.math.BigDecimal

/**
 * The start time may be null but the completion time is always set; opening boxes and opening cash
 * default to null.
 */
data class StoreCompletedProcessSummaryData(
    val taskKey: String,
    val processKey: String,
    val type: StoreCompletedProcessType,
    val assignedEmployeeName: String,
    val startedAtEpochMillis: Long?,
    val completedAtEpochMillis: Long,
    val ledgerEntryCount: Int,
    val businessBoxCount: Int,
    val completedCustomerCount: Int,
    val incomeAmount: BigDecimal,
    val expenseAmount: BigDecimal,
    val temporaryExpenseAmount: BigDecimal,
    val initialEmptyBoxes: Int? = null,
    val initialCashAmount: BigDecimal? = null,
)
