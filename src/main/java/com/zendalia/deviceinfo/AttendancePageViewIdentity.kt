/*
 * Forwards an employee and page title unchanged to the management coordinator's identity viewer.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.ManagedEmployee

internal class AttendancePageViewIdentity(
    private val coordinator: JobEmployeeManagementPageCoordinator
) {
    operator fun invoke(employee: ManagedEmployee, title: String) {
        coordinator.viewEmployeeIdentity(employee, title)
    }
}
