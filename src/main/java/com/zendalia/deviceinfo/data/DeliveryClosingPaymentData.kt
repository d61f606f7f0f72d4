/*
 * Carries one payment method's received, pending and ledger amounts, identified by type and name.
 */
package com.zendalia.deviceinfo.data

import java.math.BigDecimal

data class DeliveryClosingPaymentData(
    val methodType: String,
    val methodName: String,
    val receivedAmount: BigDecimal,
    val pendingAmount: BigDecimal,
    val ledgerAmount: BigDecimal,
)
