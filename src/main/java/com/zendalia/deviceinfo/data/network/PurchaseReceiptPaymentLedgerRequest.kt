/*
 * Serializable request holding a client request id, expected version and payment amount;
 * confirmedUnpaid is false unless set.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseReceiptPaymentLedgerRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val expectedPaymentAmount: String,
    val confirmedUnpaid: Boolean = false
)
