/*
 * Adapts the coordinator's refreshVisibleState into a callback object with no arguments.
 */
package com.zendalia.deviceinfo

internal class AttendancePageRefreshVisibleState(
    receiver: JobEmployeeManagementPageCoordinator,
) : () -> Unit by receiver::refreshVisibleState
