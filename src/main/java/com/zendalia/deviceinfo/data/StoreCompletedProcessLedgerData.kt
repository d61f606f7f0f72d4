/*
 * Groups one store's completed process summary with its ledger entries and business timezone;
 * delivery preparation history is optional, defaulting to null.
 */
package com.zendalia.deviceinfo.data

import java.time.ZoneId

data class StoreCompletedProcessLedgerData(
    val storeId: String,
    val businessTimezone: ZoneId,
    val process: StoreCompletedProcessSummaryData,
    val entries: List<StoreCompletedProcessLedgerEntryData>,
    val deliveryPreparation: DeliveryPreparationHistoryData? = null,
)
