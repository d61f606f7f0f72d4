/*
 * Immutable pending customer purchase task; unlike the delivery task it carries the remark text
 * itself, not a flag.
 */
package com.zendalia.deviceinfo.data

data class StorePendingCustomerPurchaseTask(
    val taskKey: String,
    val assignedEmployeeName: String,
    val assignedUserId: String,
    val estimatedBoxes: Int,
    val scheduledDate: String,
    val remark: String,
    val version: Long,
    val canCancel: Boolean,
)
