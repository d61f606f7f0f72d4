/*
 * Function object that forwards each Boolean to the coordinator's syncBottomSafeAreaVisibility.
 */
package com.zendalia.deviceinfo

internal class AttendancePageSafeAreaVisibility(
    owner: JobEmployeeManagementPageCoordinator,
) : (Boolean) -> Unit by owner::syncBottomSafeAreaVisibility
