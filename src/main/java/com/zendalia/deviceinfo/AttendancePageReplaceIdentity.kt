/*
 * Passes an employee and title straight to the coordinator's identity replacement, adding no
 * checks or state.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.ManagedEmployee

internal class AttendancePageReplaceIdentity(
    private val coordinator: JobEmployeeManagementPageCoordinator
) {
    operator fun invoke(employee: ManagedEmployee, title: String) {
        coordinator.replaceEmployeeIdentity(employee, title)
    }
}
