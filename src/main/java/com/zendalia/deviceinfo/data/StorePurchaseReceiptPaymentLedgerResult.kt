/*
 * Immutable value for one payment ledger entry: amount, status, version number and recording time.
 */
package com.zendalia.deviceinfo.data

import java.math.BigDecimal

data class StorePurchaseReceiptPaymentLedgerResult(
    val paymentAmount: BigDecimal,
    val paymentStatus: String,
    val paymentVersion: Long,
    val recordedAt: String,
)
