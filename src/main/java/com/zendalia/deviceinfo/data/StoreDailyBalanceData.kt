/*
 * Bundles one store's daily summary and records for a single business date and time zone.
 */
package com.zendalia.deviceinfo.data

import java.time.LocalDate
import java.time.ZoneId

data class StoreDailyBalanceData(
    val storeId: String,
    val businessDate: LocalDate,
    val businessTimezone: ZoneId,
    val summary: StoreDailyBalanceSummaryData,
    val records: List<StoreDailyBalanceRecordData>
)
