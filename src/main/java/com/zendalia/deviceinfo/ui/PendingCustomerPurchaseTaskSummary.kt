/*
 * Immutable value for one pending customer purchase task, with a free-text remark where delivery
 * tasks have a priority.
 */
package com.zendalia.deviceinfo.ui

data class PendingCustomerPurchaseTaskSummary(
    val taskKey: String,
    val assignedEmployeeName: String,
    val assignedUserId: String,
    val estimatedBoxes: Int,
    val scheduledDate: String,
    val remark: String,
    val version: Long,
    val canCancel: Boolean
)
