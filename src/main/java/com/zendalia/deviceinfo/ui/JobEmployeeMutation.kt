/*
 * Each employee-list or attendance change is described by one case of this sealed interface, so a
 * `when` over it must cover every case. A case carries only the employee ID plus the fields that
 * change needs.
 */
package com.zendalia.deviceinfo.ui

sealed interface JobEmployeeMutation {
    data class CreateEmployee(
        val employee: ManagedEmployee,
    ) : JobEmployeeMutation

    data class RemoveFromList(
        val employeeId: Long,
    ) : JobEmployeeMutation

    data class ArchiveEmployee(
        val employeeId: Long,
    ) : JobEmployeeMutation

    data class ReinstateEmployee(
        val employeeId: Long,
        val expectedDepartedAt: String,
    ) : JobEmployeeMutation

    data class SetTodayAttendance(
        val employeeId: Long,
        val worked: Boolean,
    ) : JobEmployeeMutation

    /**
     * Unlike SetTodayAttendance, this names the day explicitly as a date string.
     */
    data class SetAttendance(
        val employeeId: Long,
        val date: String,
        val worked: Boolean,
    ) : JobEmployeeMutation

    /**
     * This carries a version number alongside the worked flag.
     */
    data class SetWorkStatus(
        val employeeId: Long,
        val worked: Boolean,
        val version: Long,
    ) : JobEmployeeMutation

    data class SetAttendanceRemark(
        val employeeId: Long,
        val date: String,
        val remark: String,
    ) : JobEmployeeMutation
}
