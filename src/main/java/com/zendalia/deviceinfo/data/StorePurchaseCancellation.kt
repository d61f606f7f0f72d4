/*
 * Holds one cancelled store purchase as an immutable record: the customer, its source stage, box
 * counts, the BigDecimal prepayment, and the amount and empty-box ledger deltas it produced.
 */
package com.zendalia.deviceinfo.data

import java.math.BigDecimal

/**
 * The trailing handling fields default to null and the remark to empty, so callers can leave them
 * out.
 */
data class StorePurchaseCancellation(
    val id: String,
    val taskKey: String,
    val customerId: String,
    val customerName: String,
    val source: StorePurchaseCancellationSource,
    val estimatedBoxes: Int,
    val releasedEmptyBoxes: Int,
    val prepaymentAmount: BigDecimal,
    val amountLedgerDelta: BigDecimal,
    val emptyBoxLedgerDelta: Long,
    val taskVersion: Long,
    val createdAt: String,
    val returnedEmptyBoxes: Int? = null,
    val refundedPrepaymentAmount: BigDecimal? = null,
    val emptyBoxHandling: String? = null,
    val amountHandling: String? = null,
    val remark: String = ""
)
