/*
 * Holds a checked store temporary balance entry with parsed decimal amounts, cash balances, fund
 * versions and inventory snapshot; paymentMethodType defaults to CASH.
 */
package com.zendalia.deviceinfo.data

import java.math.BigDecimal

data class StoreTemporaryBalanceRecordData(
    val id: Long,
    val type: String,
    val purpose: String,
    val amount: BigDecimal,
    val remark: String,
    val cashBalanceBefore: BigDecimal,
    val cashBalanceAfter: BigDecimal,
    val fundVersionBefore: Long,
    val fundVersionAfter: Long,
    val inventory: StoreInventoryRecordData,
    val paymentMethodType: String = "CASH"
)
