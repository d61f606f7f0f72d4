/*
 * Describes one store employee record for kotlinx serialization, covering identity, employment
 * state, attendance, account binding and leave status, with nested payload types for identity
 * files and attendance entries.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, name, hireDate, phone, enabled or arrived is missing, while every other
 * property falls back to its default, such as leaveStatus "NONE" and zero counts.
 */
@Serializable
data class StoreEmployeePayload(
    val id: String,
    val name: String,
    val hireDate: String,
    val phone: String,
    val enabled: Boolean,
    val departedAt: String? = null,
    val arrived: Boolean,
    val carryoverTaskCount: Long = 0,
    val attendanceLocked: Boolean = false,
    val attendanceAvailable: Boolean = false,
    val remark: String = "",
    val identityFront: StoreEmployeeIdentityFilePayload? = null,
    val identityBack: StoreEmployeeIdentityFilePayload? = null,
    val attendanceRecords: List<StoreEmployeeAttendancePayload> = emptyList(),
    val accountUserId: String? = null,
    val accountBound: Boolean = false,
    val leaveStatus: String = "NONE",
    val workStatusVersion: Long = 0,
    val leavePendingCount: Long = 0
)
