/*
 * Holds one customer delivery task as it is sent over the network, covering the customer, the
 * assigned employee, the schedule and status, and any cancellation or reschedule data.
 * kotlinx.serialization turns it to and from JSON. Money-like amounts and coordinates are kept as
 * strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * The generated serializer needs every field without a default, such as taskKey, status or
 * version, and fails on input that lacks one. Fields with defaults may be missing and take the
 * default, for example customerEmptyBoxes becomes 0.
 */
@Serializable
data class CustomerDeliveryTaskPayload(
    val taskKey: String,
    val storeId: String,
    val customerId: String,
    val customerName: String,
    val customerGroupId: String? = null,
    val customerGroupName: String = "",
    val customerAddress: String = "",
    val customerHasLocation: Boolean = false,
    val customerLatitude: String? = null,
    val customerLongitude: String? = null,
    val customerContactName: String = "",
    val customerContactPhone: String = "",
    val customerUserRemark: String = "",
    val customerPriceFluctuation: String = "0",
    val customerAmountBalance: String = "0",
    val customerEmptyBoxes: Long = 0,
    val assignedEmployeeId: String? = null,
    val assignedUserId: String,
    val assignedEmployeeName: String,
    val assignedEmployeePhone: String,
    val estimatedBoxes: Int,
    val scheduledDate: String,
    val priority: String,
    val remark: String = "",
    val status: String,
    val version: Long,
    val canCancel: Boolean = false,
    val overdueDays: Int = 0,
    val createdAt: String,
    val updatedAt: String,
    val customerHasPendingCollection: Boolean = false,
    val groupShared: Boolean = false,
    val cancellationAction: String = "",
    val cancellationRequestId: String = "",
    val serviceEvidenceStatus: String = "",
    val rescheduledTaskKey: String = "",
    val rescheduledDate: String = "",
)
