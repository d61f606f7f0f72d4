/*
 * Holds one pending customer delivery task as an immutable value; groupShared defaults to false
 * when left out.
 */
package com.zendalia.deviceinfo.ui

data class PendingCustomerDeliveryTaskSummary(
    val taskKey: String,
    val assignedEmployeeName: String,
    val assignedUserId: String,
    val estimatedBoxes: Int,
    val scheduledDate: String,
    val priority: DeliveryCustomerPriority,
    val version: Long,
    val canCancel: Boolean,
    val groupShared: Boolean = false
)
