/*
 * Carries one temporary balance submission: request id, type, purpose, BigDecimal amount and
 * remark, with payment method defaulting to CASH.
 */
package com.zendalia.deviceinfo.data

import java.math.BigDecimal

data class StoreTemporaryBalanceSubmissionData(
    val clientRequestId: String,
    val type: String,
    val purpose: String,
    val amount: BigDecimal,
    val remark: String,
    val paymentMethodType: String = "CASH",
    val expectedStoreId: String = "",
    val expectedUserId: String = ""
)
