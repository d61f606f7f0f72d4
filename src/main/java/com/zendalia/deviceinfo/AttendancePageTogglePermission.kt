/*
 * Hands a permission toggle and its new enabled flag to the permission coordinator, unchanged and
 * unchecked.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.EmployeePermissionToggle

internal class AttendancePageTogglePermission(
    private val coordinator: EmployeePermissionPageCoordinator
) {
    operator fun invoke(toggle: EmployeePermissionToggle, enabled: Boolean) {
        coordinator.toggle(toggle, enabled)
    }
}
