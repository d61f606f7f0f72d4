/*
 * Holds one customer's closing record as a kotlinx.serialization data class: box counts as Int,
 * box ledger delta and difference as Long, and money amounts as String.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Decoding fails if any field without a default is absent; the last five nullable fields default
 * to null and may be omitted.
 */
@Serializable
data class PurchaseClosingCustomerPayload(
    val key: String,
    val customerId: String,
    val customerName: String,
    val status: String,
    val releasedEmptyBoxes: Int,
    val receivedBoxes: Int,
    val returnedEmptyBoxes: Int,
    val prepaymentAmount: String,
    val prepaymentMethod: String,
    val prepaymentStatus: String,
    val paymentAmount: String,
    val paymentMethod: String,
    val paymentStatus: String,
    val payerName: String,
    val amountLedgerDelta: String,
    val emptyBoxLedgerDelta: Long,
    val emptyBoxDifference: Long,
    val amountDifference: String,
    val emptyBoxRemark: String,
    val amountRemark: String,
    val createdAt: String,
    val emptyBoxHandling: String? = null,
    val amountHandling: String? = null,
    val goodsAmount: String? = null,
    val prepaymentPayer: String? = null,
    val refundedPrepaymentAmount: String? = null
)
