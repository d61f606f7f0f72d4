/*
 * Callback with two arguments: invoking it with an employee and a profile field calls the
 * coordinator's editEmployeeField with both.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.EmployeeProfileField
import com.zendalia.deviceinfo.ui.ManagedEmployee

internal class AttendancePageEditEmployeeField(
    receiver: JobEmployeeManagementPageCoordinator,
) : (
    ManagedEmployee,
    EmployeeProfileField,
) -> Unit by receiver::editEmployeeField
