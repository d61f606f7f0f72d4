/*
 * Serializable pending customer delivery task with assignment, box estimate, schedule, priority
 * and version. hasRemark and groupShared fall back to false when they are absent.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PendingCustomerDeliveryTaskPayload(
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
