/*
 * Serializable record of one scheduled customer purchase task, with assignee, box estimate,
 * version and cancel flag; a missing remark decodes as empty.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PendingCustomerPurchaseTaskPayload(
    val taskKey: String,
    val assignedEmployeeName: String,
    val assignedUserId: String,
    val estimatedBoxes: Int,
    val scheduledDate: String,
    val remark: String = "",
    val version: Long,
    val canCancel: Boolean,
)
