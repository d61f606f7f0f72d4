/*
 * Forwards each JobEmployeeMutation to performMutation on the coordinator captured at
 * construction.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.JobEmployeeMutation

internal class AttendancePagePerformMutation(
    receiver: JobEmployeeManagementPageCoordinator,
) : (JobEmployeeMutation) -> Unit by receiver::performMutation
