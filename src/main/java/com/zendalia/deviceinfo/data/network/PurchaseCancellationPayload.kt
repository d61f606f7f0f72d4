/*
 * Holds one purchase cancellation record as a plain serializable value: customer, box counts,
 * prepayment and ledger-delta figures. Money amounts are kept as strings, while the empty-box
 * ledger delta is a Long.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of the input when decoding; if any other field is missing,
 * kotlinx decoding fails.
 */
@Serializable
data class PurchaseCancellationPayload(
    val id: String,
    val taskKey: String,
    val customerId: String,
    val customerName: String,
    val customerPurchaseTaskKey: String? = null,
    val emptyBoxReleaseId: String? = null,
    val sourceType: String,
    val estimatedBoxes: Int,
    val releasedEmptyBoxes: Int,
    val prepaymentAmount: String,
    val prepaymentStatus: String,
    val amountLedgerDelta: String,
    val emptyBoxLedgerDelta: Long,
    val taskVersion: Long,
    val createdAt: String,
    val returnedEmptyBoxes: Int? = null,
    val refundedPrepaymentAmount: String? = null,
    val emptyBoxHandling: String? = null,
    val amountHandling: String? = null,
    val remark: String = ""
)
