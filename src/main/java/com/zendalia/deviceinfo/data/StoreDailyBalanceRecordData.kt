/*
 * Holds one line of a store's daily balance, with its kind, money figures, operator, status and
 * time in epoch milliseconds.
 */
package com.zendalia.deviceinfo.data

import java.math.BigDecimal

/**
 * quantity and unitPrice may be null but amount may not, and the transfer endpoints default to
 * empty strings.
 */
data class StoreDailyBalanceRecordData(
    val id: Long,
    val type: StoreDailyBalanceRecordType,
    val subject: String,
    val quantity: BigDecimal?,
    val unitPrice: BigDecimal?,
    val amount: BigDecimal,
    val openedBoxes: Long,
    val paymentMethodName: String,
    val status: String,
    val operatorName: String,
    val remark: String,
    val occurredAtEpochMillis: Long,
    val transferFrom: String = "",
    val transferTo: String = "",
)
