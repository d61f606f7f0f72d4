/*
 * Holds one purchase cancellation record for kotlinx serialization, with box counts, money amounts
 * kept as strings, and ledger deltas.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Properties with default values may be absent from decoded input and then take their default: an
 * empty string, or null for the return, refund and handling fields.
 */
@Serializable
data class PurchaseCancellationCard(
    val id: String,
    val customerName: String,
    val source: String,
    val estimatedBoxes: Int,
    val releasedEmptyBoxes: Int,
    val prepaymentAmount: String,
    val amountLedgerDelta: String,
    val emptyBoxLedgerDelta: Long,
    val createdAt: String,
    val customerId: String = "",
    val returnedEmptyBoxes: Int? = null,
    val refundedPrepaymentAmount: String? = null,
    val emptyBoxHandling: String? = null,
    val amountHandling: String? = null,
    val remark: String = ""
)
