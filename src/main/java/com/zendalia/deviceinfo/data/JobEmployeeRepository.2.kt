/*
 * Turns store job-employee payloads from the network layer into UI state, checking each field and
 * rejecting the whole response at the first inconsistency. toState walks the employees, their
 * attendance records and both task-assignment policies, and builds ManagedEmployee,
 * EmployeeAttendanceRecord and StoreTaskAssignmentPolicy values from them. toRequest goes the
 * other way for outgoing employee edits. Almost every rejection goes through
 * invalidJobEmployeeResponse, so callers get an ApiResponseException that names the failing field
 * rather than a partly converted state.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.ApiResponseException
import com.zendalia.deviceinfo.data.network.StoreEmployeeIdentityFilePayload
import com.zendalia.deviceinfo.data.network.StoreEmployeeRequest
import com.zendalia.deviceinfo.data.network.StoreJobEmployeeStatePayload
import com.zendalia.deviceinfo.data.network.StoreTaskAssignmentPolicyPayload
import com.zendalia.deviceinfo.ui.EmployeeAttendanceRecord
import com.zendalia.deviceinfo.ui.EmployeeIdentityFileReference
import com.zendalia.deviceinfo.ui.JobEmployeeManagementState
import com.zendalia.deviceinfo.ui.JobPermission
import com.zendalia.deviceinfo.ui.ManagedEmployee
import com.zendalia.deviceinfo.ui.StoreTaskAssignee
import com.zendalia.deviceinfo.ui.StoreTaskAssignmentPolicy
import com.zendalia.deviceinfo.ui.TaskAssignmentAuthority

import java.time.Instant
import java.time.LocalDate

/**
 * Accepts exactly 11 digits whose first digit is 1 and whose second is 3 to 9: "13900000000"
 * passes and "12900000000" fails.
 */
private val TASK_ASSIGNEE_PHONE_PATTERN = Regex("^1[3-9][0-9]{9}$")

private val TASK_ASSIGNEE_MEMBER_ROLES = setOf("OWNER", "MANAGER", "EMPLOYEE")

/**
 * Only name, phone, enabled and remark are sent. Ids, attendance and identity files are left out
 * of the request.
 */
private fun ManagedEmployee.toRequest(): StoreEmployeeRequest =
    StoreEmployeeRequest(
        name = name,
        phone = phone,
        enabled = enabled,
        remark = remark
    )

/**
 * The payload's storeId must equal activeStoreId, so a payload for any other store is refused
 * rather than shown under the active one.
 */
private fun StoreJobEmployeeStatePayload.toState(activeStoreId: String): JobEmployeeManagementState {
    if (storeId != activeStoreId) throw invalidJobEmployeeResponse("store mismatch")
    // An empty businessDate is allowed. Any other value must parse as an ISO-8601 local date
    // (yyyy-MM-dd).
    if (businessDate.isNotEmpty() && runCatching { LocalDate.parse(businessDate) }.isFailure) {
        throw invalidJobEmployeeResponse("business date")
    }
    val result = employees.map { employee ->
        val parsedId = employee.id.toLongOrNull()
        // Ids arrive as strings and must be positive longs, so "0", "-3" and "abc" each reject the
        // response.
        if (parsedId == null || parsedId <= 0L) throw invalidJobEmployeeResponse("employee id")
        if (employee.name.isBlank() || employee.phone.isBlank()) {
            throw invalidJobEmployeeResponse("employee")
        }
        if (runCatching { LocalDate.parse(employee.hireDate) }.isFailure) {
            throw invalidJobEmployeeResponse("employee")
        }
        val departedAt = employee.departedAt
        // A departure time is accepted only on a disabled employee and must parse as an ISO
        // instant. An enabled employee with departedAt set is treated as contradictory.
        if (departedAt != null && (
                employee.enabled ||
                    runCatching { Instant.parse(departedAt) }.isFailure
                )
        ) {
            throw invalidJobEmployeeResponse("employee")
        }
        val attendanceRecords = employee.attendanceRecords.map { record ->
            if (runCatching { LocalDate.parse(record.date) }.isFailure) {
                throw invalidJobEmployeeResponse("attendance date")
            }
            EmployeeAttendanceRecord(
                date = record.date,
                worked = record.worked,
                remark = record.remark,
                deliveryCount = record.deliveryCount,
                purchaseCount = record.purchaseCount,
                newCustomerCount = record.newCustomerCount
            )
        }
        // The raw binding string is kept as accountUserId once it is shown to be a positive long
        // and accountBound agrees. A null binding skips the check whatever accountBound says.
        val binding = employee.accountUserId
        if (binding != null) {
            val userId = binding.toLongOrNull()
            // This check throws IllegalArgumentException from require rather than going through
            // invalidJobEmployeeResponse.
            require(userId != null && userId > 0L && employee.accountBound) {
                "服务端返回了无效的员工账号绑定"
            }
        }
        ManagedEmployee(
            id = parsedId,
            name = employee.name,
            hireDate = employee.hireDate,
            phone = employee.phone,
            enabled = employee.enabled,
            departedAt = employee.departedAt,
            arrived = employee.arrived,
            carryoverTaskCount = employee.carryoverTaskCount,
            attendanceLocked = employee.attendanceLocked,
            attendanceAvailable = employee.attendanceAvailable,
            remark = employee.remark,
            identityFront = employee.identityFront?.toReference(),
            identityBack = employee.identityBack?.toReference(),
            "",
            "",
            attendanceRecords = attendanceRecords,
            accountUserId = binding,
            leaveStatus = employee.leaveStatus,
            workStatusVersion = employee.workStatusVersion,
            leavePendingCount = employee.leavePendingCount
        )
    }
    return JobEmployeeManagementState(
        employees = result,
        deliveryTaskPolicy = deliveryTaskAssignment.toState("delivery"),
        purchaseTaskPolicy = purchaseTaskAssignment.toState("purchase"),
        businessDate = businessDate,
        initialPasswordSet = initialPasswordSet
    )
}

/**
 * field is only a label ("delivery" or "purchase") that prefixes error messages, so the failing
 * policy can be told apart.
 */
private fun StoreTaskAssignmentPolicyPayload.toState(
    field: String
): StoreTaskAssignmentPolicy {
    // authority must be the exact name of a TaskAssignmentAuthority constant. enumValueOf is
    // case-sensitive, and an unknown name rejects the response.
    val resolvedAuthority = runCatching {
        enumValueOf<TaskAssignmentAuthority>(authority)
    }.getOrElse { throw invalidJobEmployeeResponse("$field assignment authority") }
    // These are raw userId strings used to spot duplicates: add returns false on a repeat, and
    // that rejects the response. Comparison is by string, so "7" and "07" are both kept.
    val userIds = linkedSetOf<String>()
    val resolvedAssignees = assignees.map { assignee ->
        val userId = assignee.userId
        val parsedUserId = userId.toLongOrNull()
        if (parsedUserId == null || parsedUserId <= 0L) {
            throw invalidJobEmployeeResponse("$field assignee user")
        }
        if (!userIds.add(userId) ||
            assignee.displayName.isBlank() ||
            !TASK_ASSIGNEE_PHONE_PATTERN.matches(assignee.phone) ||
            assignee.memberRole !in TASK_ASSIGNEE_MEMBER_ROLES
        ) {
            throw invalidJobEmployeeResponse("$field assignee")
        }
        val employeeId = assignee.employeeId
        // employeeId is optional. When present it must parse to a positive long, and the parsed
        // value replaces the string in the result.
        val parsedEmployeeId = employeeId?.toLongOrNull()?.takeIf { it > 0L }
        if (assignee.employeeId != null && parsedEmployeeId == null) {
            throw invalidJobEmployeeResponse("$field assignee employee")
        }
        // Each permission string must name a JobPermission. Repeats collapse when toSet runs
        // below.
        val parsedPermissions = assignee.permissions.map { value ->
            runCatching {
                enumValueOf<JobPermission>(value)
            }.getOrElse { throw invalidJobEmployeeResponse("$field assignee permission") }
        }
        // Only an OWNER may be flagged as the primary user.
        if (assignee.isPrimaryUser && assignee.memberRole != "OWNER") {
            throw invalidJobEmployeeResponse("$field primary user")
        }
        StoreTaskAssignee(
            userId = userId,
            employeeId = parsedEmployeeId,
            displayName = assignee.displayName,
            phone = assignee.phone,
            memberRole = assignee.memberRole,
            permissions = parsedPermissions.toSet(),
            isPrimaryUser = assignee.isPrimaryUser
        )
    }
    // Authority NONE requires an empty assignee list. Any other authority may have any number of
    // assignees, including none.
    if (resolvedAuthority == TaskAssignmentAuthority.NONE && resolvedAssignees.isNotEmpty()) {
        throw invalidJobEmployeeResponse("$field forbidden assignees")
    }
    return StoreTaskAssignmentPolicy(
        authority = resolvedAuthority,
        assignees = resolvedAssignees
    )
}

private fun StoreEmployeeIdentityFilePayload.toReference(): EmployeeIdentityFileReference =
    EmployeeIdentityFileReference(
        fileKey = fileKey,
        mimeType = mimeType,
        fileSize = fileSize,
        confirmedAt = confirmedAt,
        thumbnailUrl = thumbnailUrl
    )

/**
 * Wraps an IllegalArgumentException whose message reads "invalid job employee <field>", for
 * example "invalid job employee delivery assignee user".
 */
private fun invalidJobEmployeeResponse(field: String): ApiResponseException =
    ApiResponseException(IllegalArgumentException("invalid job employee $field"))
