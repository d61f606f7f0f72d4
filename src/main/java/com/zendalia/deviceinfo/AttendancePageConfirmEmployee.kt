/*
 * Hands a ManagedEmployee to EmployeePasswordResetCoordinator's confirm method when invoked.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.ManagedEmployee

internal class AttendancePageConfirmEmployee(
    owner: EmployeePasswordResetCoordinator,
) : (ManagedEmployee) -> Unit by owner::confirm
