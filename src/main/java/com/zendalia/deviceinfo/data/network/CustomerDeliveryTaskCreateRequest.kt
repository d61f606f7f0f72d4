/*
 * Request body holding the fields needed to create a customer delivery task.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing assignedEmployeeId becomes null, while every other property must be
 * present.
 */
@Serializable
data class CustomerDeliveryTaskCreateRequest(
    val clientRequestId: String,
    val customerId: String,
    val assignedUserId: String,
    val assignedEmployeeId: String? = null,
    val estimatedBoxes: Int,
    val scheduledDayOffset: Int,
    val priority: String,
    val remark: String
)
