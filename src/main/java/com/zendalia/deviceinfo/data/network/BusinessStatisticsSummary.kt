/*
 * Holds one decoded statistics summary, with money totals kept as strings, the process count as
 * Int and the box counts as Long.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Every property is non-null and has no default, so decoding fails if any field is missing.
 */
@Serializable
data class BusinessStatisticsSummary(
    val income: String,
    val expense: String,
    val net: String,
    val pendingReceivable: String,
    val pendingPayable: String,
    val currentPendingReceivable: String,
    val currentPendingPayable: String,
    val ledgerReceivable: String,
    val ledgerPayable: String,
    val processCount: Int,
    val outboundBoxes: Long,
    val inboundBoxes: Long,
    val returnedEmptyBoxes: Long,
    val netReturnedEmptyBoxes: Long,
)
