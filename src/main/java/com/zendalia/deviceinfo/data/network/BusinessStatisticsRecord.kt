package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/** 业务统计记录。 */
@Serializable
data class BusinessStatisticsRecord(
    val id: String,
    val category: String,
    val kind: String,
    val subject: String,
    val businessKey: String,
    val taskKey: String,
    val processKey: String,
    val taskStatus: String,
    val assignedUserId: String,
    val operatorUserId: String,
    val operatorName: String,
    val occurredAt: String? = null,
    val historical: Boolean,
    val boxes: Long,
    val kilograms: String,
    val emptyBoxes: Long,
    val amount: String,
    val paymentMethod: String,
    val paymentStatus: String,
    val remark: String,
    val emptyBoxDifference: Long,
    val amountDifference: String,
    val emptyBoxHandling: String,
    val amountHandling: String,
    val emptyBoxRemark: String,
    val amountRemark: String
)
