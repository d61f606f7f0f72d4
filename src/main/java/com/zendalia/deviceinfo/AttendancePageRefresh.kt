/*
 * Triggers a refresh on the permission page coordinator, with no arguments.
 */
package com.zendalia.deviceinfo

internal class AttendancePageRefresh(
    private val coordinator: EmployeePermissionPageCoordinator
) {
    operator fun invoke() {
        coordinator.refresh()
    }
}
