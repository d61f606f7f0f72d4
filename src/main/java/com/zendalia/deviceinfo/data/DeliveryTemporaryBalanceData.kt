/*
 * Holds one temporary balance entry of a task, with its type, purpose, decimal amount, remark and
 * creation time.
 */
package com.zendalia.deviceinfo.data

import java.math.BigDecimal
import java.time.Instant

data class DeliveryTemporaryBalanceData(
    val id: String,
    val taskKey: String,
    val type: String,
    val purpose: String,
    val amount: BigDecimal,
    val remark: String,
    val createdAt: Instant,
)
