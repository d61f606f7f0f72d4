/*
 * Serializable summary of a completed process: keys, assignee, timestamps, counts, and money
 * amounts held as strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Only startedAt, initialEmptyBoxes and initialCashAmount default to null, so decoding tolerates
 * their absence; any other missing field makes decoding fail.
 */
@Serializable
data class StoreCompletedProcessSummaryPayload(
    val taskKey: String,
    val processKey: String,
    val taskType: String,
    val assignedEmployeeName: String,
    val startedAt: String? = null,
    val completedAt: String,
    val ledgerEntryCount: Int,
    val businessBoxCount: Int,
    val completedCustomerCount: Int,
    val incomeAmount: String,
    val expenseAmount: String,
    val temporaryExpenseAmount: String,
    val initialEmptyBoxes: Int? = null,
    val initialCashAmount: String? = null
)
