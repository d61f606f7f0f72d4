/*
 * Holds a task's purchase receipt and cancellation cards; decoding fails if either list is absent.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
internal data class TaskDetailPurchaseCompletedPayload(
    val receipts: List<PurchaseReceiptCard>,
    val cancellations: List<PurchaseCancellationCard>
)
