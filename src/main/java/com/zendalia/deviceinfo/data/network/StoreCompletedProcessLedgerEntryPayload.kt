/*
 * Holds one ledger entry for a completed process as a serializable record, with quantities as
 * integers, money values as strings, and optional handling details for empty-box and amount
 * differences.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * When decoding, the seven defaulted fields may be absent and take these defaults; every other
 * field, including occurredAt, must be present.
 */
@Serializable
data class StoreCompletedProcessLedgerEntryPayload(
    val entryKey: String,
    val entryType: String,
    val subject: String,
    val primaryQuantity: Int,
    val secondaryQuantity: Int,
    val unitPrice: String,
    val amount: String,
    val settlementAmount: String,
    val paymentMethodName: String,
    val paymentStatus: String,
    val operatorName: String,
    val remark: String,
    val emptyBoxDifference: Long = 0,
    val amountDifference: String = "0.00",
    val emptyBoxHandling: String? = null,
    val emptyBoxRemark: String = "",
    val amountHandling: String? = null,
    val amountRemark: String = "",
    val occurredAt: String
)
