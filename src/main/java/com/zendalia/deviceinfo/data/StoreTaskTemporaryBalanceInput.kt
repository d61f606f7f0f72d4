/*
 * Carries a temporary balance request whose amount is still raw text, not BigDecimal.
 */
package com.zendalia.deviceinfo.data

data class StoreTaskTemporaryBalanceInput(
    val clientRequestId: String,
    val type: String,
    val purpose: String,
    val amount: String,
    val remark: String
)
