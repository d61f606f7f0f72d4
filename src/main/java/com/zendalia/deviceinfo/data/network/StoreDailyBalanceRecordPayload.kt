/*
 * Holds one daily balance record as a kotlinx-serializable payload, with transferFrom and
 * transferTo falling back to empty strings when decoded input omits them.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Only openedBoxes is numeric; quantities and money stay strings, so no parsing or rounding
 * happens here.
 */
@Serializable
data class StoreDailyBalanceRecordPayload(
    val id: String,
    val kind: String,
    val subject: String,
    val quantity: String,
    val unitPrice: String,
    val amount: String,
    val openedBoxes: Long,
    val paymentMethodName: String,
    val status: String,
    val operatorName: String,
    val remark: String,
    val occurredAt: String,
    val transferFrom: String = "",
    val transferTo: String = ""
)
