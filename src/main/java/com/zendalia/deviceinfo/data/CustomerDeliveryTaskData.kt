/*
 * Holds one customer delivery task as an immutable value, pairing the task's schedule, assignment
 * and status with a snapshot of the customer's contact, location and balance details.
 */
package com.zendalia.deviceinfo.data

import java.math.BigDecimal
import java.time.LocalDate

/**
 * Only the group, location, pending-collection and group-shared fields have defaults, so all
 * others must be passed. Coordinates default to null while customerHasLocation defaults to false.
 * Generated equals and copy cover every field, version included.
 */
data class CustomerDeliveryTaskData(
    val taskKey: String,
    val storeId: String,
    val customerId: String,
    val customerName: String,
    val customerGroupId: String? = null,
    val customerGroupName: String = "",
    val customerAddress: String,
    val customerHasLocation: Boolean = false,
    val customerLatitude: BigDecimal? = null,
    val customerLongitude: BigDecimal? = null,
    val customerContactName: String,
    val customerContactPhone: String,
    val customerUserRemark: String,
    val customerPriceFluctuation: BigDecimal,
    val customerAmountBalance: BigDecimal,
    val customerEmptyBoxes: Long,
    val assignedEmployeeId: Long?,
    val assignedUserId: String,
    val assignedEmployeeName: String,
    val estimatedBoxes: Int,
    val scheduledDate: LocalDate,
    val priority: String,
    val remark: String,
    val status: String,
    val version: Long,
    val canCancel: Boolean,
    val overdueDays: Int,
    /** 该客户是否有待处理的空筐回收任务 */
    val customerHasPendingCollection: Boolean = false,
    /** 是否为组内共享任务 */
    val groupShared: Boolean = false
)
