/*
 * Lists the employee detail tabs, each with its label string resource.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R

enum class EmployeeDetailTab(@param:StringRes val labelRes: Int) {
    PROFILE(R.string.employee_detail_profile),
    ATTENDANCE(R.string.employee_detail_attendance),
    PERMISSIONS(R.string.employee_detail_permissions),
}
