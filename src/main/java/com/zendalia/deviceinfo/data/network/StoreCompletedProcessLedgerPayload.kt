/*
 * Carries one store's completed-process ledger, pairing the process summary with its entries and
 * optional delivery-preparation history.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing entries field becomes an empty list and a missing deliveryPreparation
 * becomes null.
 */
@Serializable
data class StoreCompletedProcessLedgerPayload(
    val storeId: String,
    val businessTimezone: String,
    val process: StoreCompletedProcessSummaryPayload,
    val entries: List<StoreCompletedProcessLedgerEntryPayload> = emptyList(),
    val deliveryPreparation: DeliveryPreparationHistoryPayload? = null,
)
