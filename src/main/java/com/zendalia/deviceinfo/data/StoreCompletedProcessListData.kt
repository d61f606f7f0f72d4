/*
 * Bundles one store's completed-process summaries with their business date and its time zone.
 */
package com.zendalia.deviceinfo.data

import java.time.LocalDate
import java.time.ZoneId

data class StoreCompletedProcessListData(
    val storeId: String,
    val businessDate: LocalDate,
    val businessTimezone: ZoneId,
    val processes: List<StoreCompletedProcessSummaryData>
)
