/*
 * Choices and messages of the delivery task sheet: the employees a delivery task may be assigned
 * to (the assignees of the store's delivery task policy), and the message for a failed
 * cancellation, which tells a task that is gone or no longer cancellable, a task changed by
 * someone else, and any other failure apart.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.ApiException

internal fun deliveryEmployeeOptions(state: JobEmployeeManagementState): List<CustomerDeliveryEmployeeOption> =
    state.deliveryTaskAssignment.assignees.map { assignee ->
        CustomerDeliveryEmployeeOption(
            userId = assignee.userId,
            employeeId = assignee.employeeId,
            employeeName = assignee.displayName,
            isPrimaryUser = assignee.isPrimaryUser,
        )
    }

@StringRes
internal fun customerDeliveryCancellationMessage(error: Exception): Int = when {
    error !is ApiException -> R.string.customer_delivery_task_cancel_failed
    error.statusCode == 404 || error.code.endsWith("NOT_CANCELLABLE") || error.code.endsWith("NOT_FOUND") ->
        R.string.customer_delivery_task_cancel_not_allowed
    error.statusCode == 409 || error.code.endsWith("VERSION_CONFLICT") -> R.string.customer_delivery_task_cancel_changed
    else -> R.string.customer_delivery_task_cancel_failed
}
