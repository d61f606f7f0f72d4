/*
 * Bundles four lists of purchase work records into one payload that kotlinx.serialization can
 * encode and decode.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Every list defaults to empty, so input that lacks a key decodes to an empty list instead of
 * failing.
 */
@Serializable
data class PurchaseEmptyBoxReleaseWorkListPayload(
    val receipts: List<PurchaseEmptyBoxReleaseWorkItemPayload> = emptyList(),
    val payments: List<PurchaseEmptyBoxReleaseWorkItemPayload> = emptyList(),
    val completedReceipts: List<PurchaseReceiptWorkItemPayload> = emptyList(),
    val cancellations: List<PurchaseCancellationPayload> = emptyList()
)
