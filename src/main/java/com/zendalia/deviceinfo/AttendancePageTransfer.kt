/*
 * Callback with no arguments that calls transfer on the given coordinator.
 */
package com.zendalia.deviceinfo

internal class AttendancePageTransfer(
    owner: EmployeePermissionPageCoordinator,
) : () -> Unit by owner::transfer
