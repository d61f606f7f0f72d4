package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Pending delivery card.
 */
@Serializable
data class DeliveryPendingCard(
    val taskKey: String,
    val version: Long,
    val customerId: String,
    val customerName: String,
    val groupId: String?,
    val groupName: String,
    val priority: String,
    val estimatedBoxes: Int,
    val amountBalance: String,
    val emptyBoxes: Long,
    val hasLocation: Boolean,
    val remark: String,
    val customerRemark: String,
    val assignedEmployeeName: String,
    val scheduledDate: String,
    val overdueDays: Int,
    val canCancel: Boolean,
    val canMoveUp: Boolean,
    val canMoveDown: Boolean,
    val hasPendingCollection: Boolean = false,
    val groupShared: Boolean = false,
)
