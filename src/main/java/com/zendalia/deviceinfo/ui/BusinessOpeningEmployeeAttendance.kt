/*
 * One employee row in the check; a null currentStatus means no attendance is recorded for that
 * date.
 */
package com.zendalia.deviceinfo.ui

internal data class BusinessOpeningEmployeeAttendance(
    val employeeId: Long,
    val employeeName: String,
    val employeePhone: String,
    val currentStatus: Boolean?,
    val carryoverTaskCount: Long = 0L,
    val attendanceLocked: Boolean = false
)
