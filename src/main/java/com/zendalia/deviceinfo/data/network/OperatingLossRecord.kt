/*
 * Holds one operating-loss record for a store as a serializable value, with quantities, amounts
 * and times all kept as strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Fields with an empty-string default may be missing from decoded input; all other fields are
 * required.
 */
@Serializable
data class OperatingLossRecord(
    val id: String,
    val storeId: String,
    val clientRequestId: String,
    val type: String,
    val quantity: String,
    val fundCategory: String = "",
    val reason: String,
    val referenceAmount: String = "",
    val remark: String = "",
    val occurredAt: String,
    val recordedAt: String,
    val beforeValue: String,
    val afterValue: String,
    val evidenceFileKey: String = "",
    val reversedBy: String = "",
    val operatorName: String = ""
)
