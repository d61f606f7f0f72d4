/*
 * Holds a pending delivery or purchase task in one common form for display; groupShared defaults
 * to false.
 */
package com.zendalia.deviceinfo.data

data class PendingCustomerTask(
    val taskKey: String,
    val assignedEmployeeName: String,
    val estimatedBoxes: Int,
    val scheduledDate: String,
    val version: Long,
    val canCancel: Boolean,
    val hasRemark: Boolean,
    val priority: String,
    val groupShared: Boolean = false,
)
