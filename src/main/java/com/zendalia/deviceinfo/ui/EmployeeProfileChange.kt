/*
 * Applies one edited profile field to the latest employee record, and rejects the edit if that
 * record changed in the meantime.
 */
package com.zendalia.deviceinfo.ui

data class EmployeeProfileChange(
    val employeeId: Long,
    val field: EmployeeProfileField,
    val originalValue: String,
    val value: String
) {
    fun applyTo(latest: ManagedEmployee): ManagedEmployee {
        require(latest.id == employeeId && !latest.isDeparted) { "员工已离职或不存在，请刷新后查看" }
        val currentValue = field.value(latest)
        // Also passes when the new value is already stored: with original "A" and new "B", stored
        // "B" succeeds but stored "C" fails.
        require(currentValue == originalValue || currentValue == value) { "该项资料已更新，请关闭窗口并刷新后重新编辑" }
        return when (field) {
            EmployeeProfileField.NAME -> latest.copy(name = value)
            EmployeeProfileField.PHONE -> latest.copy(phone = value)
            EmployeeProfileField.REMARK -> latest.copy(remark = value)
        }
    }
}
