/*
 * Bundles a payment amount, optional handling value and remark under a request id.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

data class StorePendingPaymentAmountDraft(
    val clientRequestId: String,
    val paymentAmount: BigDecimal,
    val amountHandling: String?,
    val amountRemark: String,
)
