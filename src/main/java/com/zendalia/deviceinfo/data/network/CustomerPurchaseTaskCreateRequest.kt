/*
 * Serializable request body for creating a customer purchase task; every field is required, since
 * none has a default value.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerPurchaseTaskCreateRequest(
    val clientRequestId: String,
    val customerId: String,
    val assignedUserId: String,
    val assignedEmployeeId: String,
    val estimatedBoxes: Int,
    val scheduledDayOffset: Int,
    val remark: String
)
