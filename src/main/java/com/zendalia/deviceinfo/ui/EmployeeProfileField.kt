/*
 * Lists the fields the profile sheet can edit, each with its label and title string resources.
 * value reads that field's current property from an employee, which the sheet compares against the
 * trimmed input to detect no change.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R

enum class EmployeeProfileField(
    @StringRes val labelRes: Int,
    @StringRes val titleRes: Int,
) {
    NAME(R.string.employee_detail_name, R.string.employee_profile_edit_name),
    PHONE(R.string.employee_profile_login_phone, R.string.employee_profile_edit_phone),
    REMARK(R.string.employee_detail_remark, R.string.employee_profile_edit_remark),
    ;

    fun value(employee: ManagedEmployee): String = when (this) {
        NAME -> employee.name
        PHONE -> employee.phone
        REMARK -> employee.remark
    }
}
