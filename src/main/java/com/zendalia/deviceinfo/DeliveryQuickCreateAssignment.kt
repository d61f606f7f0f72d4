/*
 * Creates a delivery task for a customer through the coordinator's repository. It checks that the
 * task belongs to the active store, customer and account, then updates home reads and invalidates
 * the task snapshot. The customer copy it returns carries the task only while its status is
 * PENDING.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.data.StorePendingCustomerDeliveryTask
import com.zendalia.deviceinfo.data.network.EmployeeAccessPayload
import com.zendalia.deviceinfo.ui.CustomerBusinessType
import com.zendalia.deviceinfo.ui.taskDefaultBoxes
import com.zendalia.deviceinfo.ui.toCustomerSummary

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun CustomerDeliveryWorklistCoordinator.assignNewCustomer(
    customer: StoreCustomerDetail,
    requestId: String,
    employee: EmployeeAccessPayload?
): StoreCustomerDetail {
    // Only DELIVERY customers are accepted; any other type throws before the repository is called.
    require(customer.summary.customerType == "DELIVERY")
    // A non-numeric employee id becomes null, and a missing or blank name falls back to the fixed
    // default label.
    val task = repository.create(
        customer.summary.id,
        activeAccountId,
        employee?.employeeId?.toLongOrNull(),
        employee?.employeeName?.ifBlank { "主用户" } ?: "主用户",
        customer.summary.toCustomerSummary().taskDefaultBoxes(CustomerBusinessType.DELIVERY),
        0,
        "NORMAL",
        "",
        requestId
    )
    // Stops here if cancelled during creation, so no local state changes.
    coroutineContext.ensureActive()
    // A task for another store, customer or account throws instead of being applied.
    require(
        task.storeId == activeStoreId &&
            task.customerId == customer.summary.id &&
            task.assignedUserId == activeAccountId
    )
    // homeReads is told only about tasks that are still pending.
    if (task.status == "PENDING") homeReads.taskCreated(task)
    onCustomerTaskSnapshotInvalidated()
    return customer.copy(
        summary = customer.summary.copy(
            pendingDeliveryTask = task.takeIf { it.status == "PENDING" }
                ?.let {
                    StorePendingCustomerDeliveryTask(
                        it.taskKey,
                        it.assignedEmployeeName,
                        it.assignedUserId,
                        it.estimatedBoxes,
                        it.scheduledDate.toString(),
                        it.priority,
                        it.version,
                        it.canCancel
                    )
                }
        )
    )
}
