/*
 * One temporary balance line, with its amount held as an exact BigDecimal.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

data class TemporaryBalanceEntry(
    val clientRequestId: String,
    val type: TemporaryBalanceType,
    val purpose: String,
    val amount: BigDecimal,
    val remark: String,
)
