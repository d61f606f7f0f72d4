/*
 * Holds one pending customer delivery task for a store as an immutable value; hasRemark and
 * groupShared default to false when omitted.
 */
package com.zendalia.deviceinfo.data

data class StorePendingCustomerDeliveryTask(
    val taskKey: String,
    val assignedEmployeeName: String,
    val assignedUserId: String,
    val estimatedBoxes: Int,
    val scheduledDate: String,
    val priority: String,
    val version: Long,
    val canCancel: Boolean,
    val hasRemark: Boolean = false,
    val groupShared: Boolean = false,
)
