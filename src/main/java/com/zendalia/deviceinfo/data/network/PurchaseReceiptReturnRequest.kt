/*
 * Serializable request for a receipt return, carrying an id, expected version, reason and unpaid
 * flag.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * If input omits confirmedUnpaid, decoding falls back to false.
 */
@Serializable
data class PurchaseReceiptReturnRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val reason: String,
    val confirmedUnpaid: Boolean = false,
)
