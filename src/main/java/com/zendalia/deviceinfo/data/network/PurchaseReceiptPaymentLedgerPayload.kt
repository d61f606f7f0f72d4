/*
 * Carries one payment ledger entry for a purchase receipt as a serializable value, with amounts
 * and timestamps kept as unparsed strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses these property names as field names, so renaming one changes the
 * serialized form.
 */
@Serializable
data class PurchaseReceiptPaymentLedgerPayload(
    val ledgerKey: String,
    val receiptKey: String,
    val paymentAmount: String,
    val paymentStatus: String,
    val paymentLedgerRecorded: Boolean,
    val paymentLedgerAmount: String,
    val paymentVersion: Long,
    val recordedAt: String
)
