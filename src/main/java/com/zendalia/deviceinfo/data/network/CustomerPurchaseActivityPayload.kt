/*
 * Defines the kotlinx.serialization shape of one customer purchase activity, with payment fields,
 * box counts, stages and optional receipt, cancellation or detail cards.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Only the first nine fields must be present when decoding; the rest fall back to their defaults,
 * and a missing startedAt takes the value of at, so at = "t1" yields startedAt = "t1".
 */
@Serializable
data class CustomerPurchaseActivityPayload(
    val id: String,
    val customerId: String,
    val kind: String,
    val at: String,
    val operatorName: String,
    val paymentStatus: String,
    val paymentMethodName: String,
    val paymentAmount: String,
    val remark: String = "",
    val receivedBoxes: Long = 0L,
    val returnedEmptyBoxes: Long = 0L,
    val releasedEmptyBoxes: Long = 0L,
    val startedAt: String = at,
    val cycleStatus: String = "",
    val stages: List<CustomerPurchaseStagePayload> = emptyList(),
    val customerName: String = "",
    val receiptCard: PurchaseReceiptCard? = null,
    val cancellationCard: PurchaseCancellationCard? = null,
    val receiptDetail: PurchaseReceiptWorkItemPayload? = null,
)
