/*
 * Immutable value for a prepayment that keeps the requested and applied amounts separate, with
 * optional method, requester, handler and times.
 */
package com.zendalia.deviceinfo.data

import java.math.BigDecimal
import java.time.Instant

data class StorePurchaseReceiptPrepaymentDetail(
    val requestedAmount: BigDecimal,
    val appliedAmount: BigDecimal,
    val method: String?,
    val status: String,
    val requestedByName: String?,
    val requestedAt: Instant?,
    val handledByName: String?,
    val handledAt: Instant?,
)
