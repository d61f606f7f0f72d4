/*
 * Serializable closing-payment record carrying method, kind, and the paid, pending and ledger
 * amounts, all as strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseClosingPaymentPayload(
    val method: String,
    val kind: String,
    val paidAmount: String,
    val pendingAmount: String,
    val ledgerAmount: String
)
