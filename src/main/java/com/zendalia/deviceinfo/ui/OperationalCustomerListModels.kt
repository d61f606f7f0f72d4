/*
 * Turns customer summaries and delivery task records into the row models used by the
 * pending-delivery and pending-purchase lists. Delivery rows come from either a summary plus a
 * draft, or a stored task that may be refreshed with a current summary. Blank text becomes null,
 * and dates become a day relative to today.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.CustomerDeliveryTaskData
import java.math.BigDecimal
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Shown as the assignee name when a stored task carries a blank one.
 */
private const val DELIVERY_EMPLOYEE_UNAVAILABLE_LABEL = "送货员资料暂不可用"

internal fun CustomerSummary.toPendingDeliveryCustomer(
    draft: CustomerDeliveryTaskDraft
): PendingDeliveryCustomer {
    return PendingDeliveryCustomer(
        customerId = customerId,
        customerName = customerName,
        priority = draft.priority,
        estimatedBoxes = draft.estimatedBoxes,
        debtAmount = totalDebt,
        hasPendingCollection = hasPendingCollection,
        emptyBoxes = emptyBoxes,
        navigationAvailable = hasLocation,
        deliveryRemark = draft.remark.takeIf { it.isNotBlank() },
        assignedEmployeeId = draft.employee.employeeId,
        assignedEmployeeName = draft.employee.employeeName,
        deliveryDay = draft.deliveryDay,
        scheduledDate = draft.scheduledDate.toString(),
    )
}

/**
 * When a summary is given, its debt and empty-box counts replace the values stored on the task,
 * which may be older.
 */
internal fun CustomerDeliveryTaskData.toPendingDeliveryCustomer(
    customer: CustomerSummary? = null
): PendingDeliveryCustomer {
    return PendingDeliveryCustomer(
        customerId = customerId,
        customerName = customerName,
        customerGroupId = customerGroupId,
        customerGroupName = customerGroupName,
        priority = DeliveryCustomerPriority.valueOf(priority),
        estimatedBoxes = estimatedBoxes,
        debtAmount = customer?.totalDebt ?: customerAmountBalance,
        hasPendingCollection = customerHasPendingCollection,
        emptyBoxes = customer?.emptyBoxes ?: customerEmptyBoxes,
        navigationAvailable = customerHasLocation && customerLatitude != null && customerLongitude != null,
        latitude = customerLatitude,
        longitude = customerLongitude,
        deliveryRemark = remark.takeIf { it.isNotBlank() },
        customerRemark = customerUserRemark.takeIf { it.isNotBlank() },
        assignedEmployeeId = assignedEmployeeId,
        assignedEmployeeName = assignedEmployeeName.takeIf { it.isNotBlank() }
            ?: DELIVERY_EMPLOYEE_UNAVAILABLE_LABEL,
        deliveryDay = scheduledDate.toCustomerDeliveryDay(),
        scheduledDate = scheduledDate.toString(),
        taskKey = taskKey,
        taskVersion = version,
        overdueDays = overdueDays,
        address = customerAddress,
        contactName = customerContactName,
        contactPhone = customerContactPhone,
        groupShared = groupShared,
    )
}

private fun LocalDate.toCustomerDeliveryDay(): CustomerDeliveryDay {
    // Counts from the device's current date, so the same task can move from TOMORROW to TODAY
    // between runs.
    val dayOffset = ChronoUnit.DAYS.between(LocalDate.now(), this)
    // Example: an offset of 1 gives TOMORROW and 2 gives DAY_AFTER_TOMORROW; 0, negative offsets
    // and 3 or more all fall to TODAY.
    return when (dayOffset) {
        1L -> CustomerDeliveryDay.TOMORROW
        2L -> CustomerDeliveryDay.DAY_AFTER_TOMORROW
        else -> CustomerDeliveryDay.TODAY
    }
}

/**
 * With no pending purchase task, the row gets an empty task id, version 0, no cancel option and 0
 * boxes.
 */
internal fun CustomerSummary.toPendingPurchaseCustomer(): PurchasePendingCustomer {
    return PurchasePendingCustomer(
        customerId = customerId,
        customerName = customerName,
        taskKey = pendingPurchaseTask?.taskKey.orEmpty(),
        taskVersion = pendingPurchaseTask?.version ?: 0L,
        canCancel = pendingPurchaseTask?.canCancel ?: false,
        priority = PurchaseCustomerPriority.NORMAL,
        estimatedBoxes = pendingPurchaseTask?.estimatedBoxes ?: 0,
        debtAmount = totalDebt,
        emptyBoxes = emptyBoxes,
        navigationAvailable = hasLocation,
        deliveryRemark = pendingPurchaseTask?.remark?.takeIf { it.isNotBlank() },
    )
}

fun <T> prependUniqueCustomer(
    customers: List<T>,
    customer: T,
    customerId: (T) -> String,
): List<T> {
    // Example: prepending B to [A, B, C] yields [B, A, C], so each id appears once with the new
    // item first.
    return listOf(customer) + customers.filterNot { customerId(it) == customerId(customer) }
}
