/*
 * Callback object; invoking it calls archive on the bound coordinator.
 */
package com.zendalia.deviceinfo

internal class AttendancePageArchive(
    owner: EmployeePermissionPageCoordinator,
) : () -> Unit by owner::archive
