/*
 * Serializable bundle joining one employee task record with its store task, an optional delivery
 * closing preview, ledger entries and purchase receipts.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Only delivery has a default, so input may omit it and decode to null, while both lists must be
 * present.
 */
@Serializable
data class EmployeeTaskDetail(
    val storeId: String,
    val userId: String,
    val businessTimezone: String,
    val record: EmployeeTaskRecord,
    val task: StoreTaskPayload,
    val delivery: DeliveryClosingPreviewPayload? = null,
    val entries: List<StoreCompletedProcessLedgerEntryPayload>,
    val receipts: List<PurchaseReceiptWorkItemPayload>
)
