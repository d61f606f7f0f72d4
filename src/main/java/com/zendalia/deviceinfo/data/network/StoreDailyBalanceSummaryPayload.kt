/*
 * Carries a store's daily balance summary as six text amounts, serializable through
 * kotlinx.serialization.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * All amounts are plain strings; this class does no parsing or validation.
 */
@Serializable
data class StoreDailyBalanceSummaryPayload(
    val retailIncome: String,
    val shipmentReceivable: String,
    val otherIncome: String,
    val expense: String,
    val storeIncomeTotal: String,
    val storeExpenseTotal: String,
)
