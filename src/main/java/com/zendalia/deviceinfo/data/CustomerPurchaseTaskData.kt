/*
 * Immutable value describing one scheduled customer purchase task.
 */
package com.zendalia.deviceinfo.data

/**
 * All twelve fields are required; only assignedEmployeeId accepts null.
 */
data class CustomerPurchaseTaskData(
    val taskKey: String,
    val customerId: String,
    val customerName: String,
    val assignedEmployeeId: Long?,
    val assignedUserId: String,
    val assignedEmployeeName: String,
    val estimatedBoxes: Int,
    val scheduledDate: String,
    val remark: String,
    val status: String,
    val version: Long,
    val canCancel: Boolean,
)
