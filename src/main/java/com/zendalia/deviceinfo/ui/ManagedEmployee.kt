/*
 * Describes one employee as an immutable value holding identity, contact, attendance and leave
 * state, plus references to identity images.
 */
package com.zendalia.deviceinfo.ui

import kotlinx.serialization.Serializable

/**
 * Every field but id and name has a default, so decoded input that lacks the others takes those
 * values, and the nested identity reference and attendance record types must be serializable too.
 */
@Serializable
data class ManagedEmployee(
    val id: Long,
    val name: String,
    val hireDate: String = "2026-08-23",
    val phone: String = "",
    val enabled: Boolean = true,
    val departedAt: String? = null,
    val arrived: Boolean = false,
    val carryoverTaskCount: Long = 0,
    val attendanceLocked: Boolean = false,
    val attendanceAvailable: Boolean = false,
    val remark: String = "",
    val identityFront: EmployeeIdentityFileReference? = null,
    val identityBack: EmployeeIdentityFileReference? = null,
    val identityFrontImageUri: String = "",
    val identityBackImageUri: String = "",
    val attendanceRecords: List<EmployeeAttendanceRecord> = emptyList(),
    val accountUserId: String? = null,
    val leaveStatus: String = "NONE",
    val workStatusVersion: Long = 0,
    val leavePendingCount: Long = 0,
)
