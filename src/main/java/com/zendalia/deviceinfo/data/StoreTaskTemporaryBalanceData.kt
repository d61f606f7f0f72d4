/*
 * Holds one recorded temporary balance entry of a task, with a BigDecimal amount and an Instant
 * creation time.
 */
package com.zendalia.deviceinfo.data

import java.math.BigDecimal
import java.time.Instant

data class StoreTaskTemporaryBalanceData(
    val id: String,
    val taskKey: String,
    val type: String,
    val purpose: String,
    val amount: BigDecimal,
    val remark: String,
    val createdAt: Instant
)
