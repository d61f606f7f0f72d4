/*
 * Carries one customer purchase task as an immutable record that kotlinx.serialization can encode
 * and decode, covering the customer, its optional location, the assignment, the schedule, status
 * and version.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Only the three nullable properties have defaults, so decoding input that lacks any other
 * property fails; coordinates and balance are carried as strings.
 */
@Serializable
data class CustomerPurchaseTaskPayload(
    val taskKey: String,
    val storeId: String,
    val customerId: String,
    val customerName: String,
    val customerHasLocation: Boolean,
    val customerLatitude: String? = null,
    val customerLongitude: String? = null,
    val customerAmountBalance: String,
    val customerEmptyBoxes: Long,
    val assignedEmployeeId: String? = null,
    val assignedUserId: String,
    val assignedEmployeeName: String,
    val estimatedBoxes: Int,
    val scheduledDate: String,
    val remark: String,
    val status: String,
    val version: Long,
    val canCancel: Boolean,
)
