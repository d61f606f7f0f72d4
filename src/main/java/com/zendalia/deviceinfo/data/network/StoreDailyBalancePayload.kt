/*
 * Serializable payload carrying one store's daily balance: store, business date and timezone, a
 * summary, and records.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * A payload without a records field decodes with an empty list, while the other fields are
 * required.
 */
@Serializable
data class StoreDailyBalancePayload(
    val storeId: String,
    val businessDate: String,
    val businessTimezone: String,
    val summary: StoreDailyBalanceSummaryPayload,
    val records: List<StoreDailyBalanceRecordPayload> = emptyList(),
)
