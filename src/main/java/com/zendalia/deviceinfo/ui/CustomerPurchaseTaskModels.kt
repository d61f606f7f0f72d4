/*
 * Maps each purchase task assignee, in order, to a delivery employee option, copying the user id,
 * employee id, display name and primary-user flag unchanged.
 */
package com.zendalia.deviceinfo.ui

internal fun JobEmployeeManagementState.purchaseEmployeeOptions(): List<CustomerDeliveryEmployeeOption> =
    purchaseTaskAssignment.assignees.map { assignee ->
        CustomerDeliveryEmployeeOption(
            userId = assignee.userId,
            employeeId = assignee.employeeId,
            employeeName = assignee.displayName,
            isPrimaryUser = assignee.isPrimaryUser,
        )
    }
