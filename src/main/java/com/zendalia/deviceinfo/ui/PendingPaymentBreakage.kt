/*
 * Pairs a BigDecimal deduction amount with a text reason as one value.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

/**
 * Generated equality uses BigDecimal.equals, so amounts 1.0 and 1.00 compare unequal.
 */
data class PendingPaymentBreakage(
    val deductionAmount: BigDecimal,
    val reason: String,
)
