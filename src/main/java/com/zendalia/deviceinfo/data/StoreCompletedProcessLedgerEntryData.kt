/*
 * Immutable record of one ledger entry in a completed store process, holding quantities, money
 * amounts, payment details and difference handling.
 */
package com.zendalia.deviceinfo.data

import java.math.BigDecimal

/**
 * Unit price and both handling fields may be null; money uses BigDecimal and time is epoch
 * milliseconds.
 */
data class StoreCompletedProcessLedgerEntryData(
    val entryKey: String,
    val type: StoreCompletedLedgerEntryType,
    val subject: String,
    val primaryQuantity: Int,
    val secondaryQuantity: Int,
    val unitPrice: BigDecimal?,
    val amount: BigDecimal,
    val settlementAmount: BigDecimal,
    val paymentMethodName: String,
    val paymentStatus: String,
    val operatorName: String,
    val remark: String,
    val emptyBoxDifference: Long,
    val amountDifference: BigDecimal,
    val emptyBoxHandling: String?,
    val emptyBoxRemark: String,
    val amountHandling: String?,
    val amountRemark: String,
    val occurredAtEpochMillis: Long
)
