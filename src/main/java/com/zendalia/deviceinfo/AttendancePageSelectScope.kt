/*
 * Passes a chosen EmployeePermissionScope to the permission coordinator's selectScope.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.EmployeePermissionScope

internal class AttendancePageSelectScope(
    owner: EmployeePermissionPageCoordinator,
) : (EmployeePermissionScope) -> Unit by owner::selectScope
