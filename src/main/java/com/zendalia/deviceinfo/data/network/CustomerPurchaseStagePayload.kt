/*
 * Holds one purchase stage as a serializable record of kind, time, operator, box counts, payment
 * and ledger values, with money amounts kept as decimal strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take these defaults, such as zero counts, "0" amounts and
 * "NONE" payment status.
 */
@Serializable
data class CustomerPurchaseStagePayload(
    val kind: String,
    val at: String,
    val operatorName: String,
    val estimatedBoxes: Long = 0,
    val releasedEmptyBoxes: Long = 0,
    val receivedBoxes: Long = 0,
    val returnedEmptyBoxes: Long = 0,
    val paymentAmount: String = "0",
    val paymentMethodName: String = "",
    val paymentStatus: String = "NONE",
    val remark: String = "",
    val ledgerAmount: String = "0",
    val ledgerEmptyBoxes: Long = 0,
)
