/*
 * Wraps the store employee endpoints of EggApiClient and turns each server payload into a
 * JobEmployeeManagementState for the active store id, so callers can replace their whole screen
 * state with the result. Identity-card images go through the optional
 * EmployeeIdentityFileRepository. Methods that need it throw IllegalArgumentException when it is
 * null, while clearing selections just does nothing. Profile edits and original-image loads reload
 * the list first, so they act on the latest server rows. Creating an employee first saves the
 * record and then uploads any selected identity images under the new id.
 */
package com.zendalia.deviceinfo.data

import android.graphics.Bitmap
import com.zendalia.deviceinfo.data.network.ApiResponseException
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.EmployeeLoginPolicyPayload
import com.zendalia.deviceinfo.data.network.EmployeeWorkStatusRequest
import com.zendalia.deviceinfo.data.network.StoreEmployeeAttendanceRemarkRequest
import com.zendalia.deviceinfo.data.network.StoreEmployeeAttendanceRequest
import com.zendalia.deviceinfo.data.network.StoreEmployeeIdentityFilePayload
import com.zendalia.deviceinfo.data.network.StoreEmployeeRequest
import com.zendalia.deviceinfo.data.network.StoreJobEmployeeStatePayload
import com.zendalia.deviceinfo.data.network.StoreTaskAssignmentPolicyPayload
import com.zendalia.deviceinfo.ui.EmployeeAttendanceRecord
import com.zendalia.deviceinfo.ui.EmployeeIdentityFileReference
import com.zendalia.deviceinfo.ui.EmployeeProfileChange
import com.zendalia.deviceinfo.ui.JobEmployeeManagementState
import com.zendalia.deviceinfo.ui.JobPermission
import com.zendalia.deviceinfo.ui.ManagedEmployee
import com.zendalia.deviceinfo.ui.StoreTaskAssignee
import com.zendalia.deviceinfo.ui.StoreTaskAssignmentPolicy
import com.zendalia.deviceinfo.ui.TaskAssignmentAuthority
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth

class JobEmployeeRepository(
    private val api: EggApiClient,
    private val identityFiles: EmployeeIdentityFileRepository? = null,
) {
    val permissions = EmployeePermissionRepository(api)
    val passwordReset = EmployeePasswordResetRepository(api)

    /**
     * requireNotNull has no message here, so a missing file repository fails with a generic
     * IllegalArgumentException, unlike the other identity methods.
     */
    suspend fun prepareIdentitySelection(uri: String) = requireNotNull(identityFiles).prepareSelection(uri)

    fun clearIdentitySelections() {
        identityFiles?.clearPrepared()
    }

    suspend fun loadAssignment(
        activeStoreId: String,
        customerId: String? = null,
    ): JobEmployeeManagementState {
        val payload = api.taskAssignees(customerId)
        // A payload for any store other than the active one is rejected, so no other store's
        // assignment reaches the state. The employee list is left empty because this call only
        // fills the two assignment fields.
        if (payload.storeId != activeStoreId) {
            throw invalidJobEmployeeResponse("assignment store")
        }
        return JobEmployeeManagementState(
            employees = emptyList(),
            deliveryTaskAssignment = payload.deliveryTaskAssignment.toState("delivery"),
            purchaseTaskAssignment = payload.purchaseTaskAssignment.toState("purchase"),
        )
    }

    suspend fun load(
        activeStoreId: String,
        month: YearMonth? = null,
    ): JobEmployeeManagementState {
        val payload = api.storeJobEmployees(
            month = month?.toString(),
        )
        return payload.toState(activeStoreId)
    }

    suspend fun loadManagementPage(activeStoreId: String): JobEmployeeManagementState {
        val state = load(activeStoreId)
        val policy = api.employeeLoginPolicy()
        // If the policy belongs to another store, require throws IllegalArgumentException and the
        // already loaded list is discarded.
        require(policy.storeId == activeStoreId)
        return state.copy(offDutyLogin = policy.allowed)
    }

    suspend fun setLoginPolicy(storeId: String, allowed: Boolean): EmployeeLoginPolicyPayload {
        val policy = api.setEmployeeLoginPolicy(storeId, allowed)
        // The returned policy must match the requested store and also be marked editable, or the
        // call fails even after the server accepted the change.
        require(policy.storeId == storeId && policy.editable)
        return policy
    }

    suspend fun createEmployee(
        activeStoreId: String,
        employee: ManagedEmployee,
    ): JobEmployeeManagementState {
        val payload = api.createStoreEmployee(employee.toRequest())
        // The new id is found by matching name and phone in the returned list, and non-numeric ids
        // are dropped. It works only when exactly one row matches. For example, two rows sharing
        // that name and phone make singleOrNull return null, and the call throws.
        val createdId = payload.employees.filter { it.name == employee.name && it.phone == employee.phone }
            .mapNotNull { it.id.toLongOrNull() }
            .singleOrNull()
            ?: throw invalidJobEmployeeResponse("created employee")
        return uploadSelectedIdentityFiles(activeStoreId, createdId, employee, payload)
            .copy(initialPasswordSet = payload.initialPasswordSet)
    }

    suspend fun archiveEmployee(
        activeStoreId: String,
        employeeId: Long,
    ): JobEmployeeManagementState =
        api.archiveStoreEmployee(employeeId).toState(activeStoreId)

    suspend fun removeFromList(activeStoreId: String, employeeId: Long): JobEmployeeManagementState =
        api.removeEmployeeFromList(employeeId).toState(activeStoreId)

    suspend fun reinstateEmployee(
        activeStoreId: String,
        employeeId: Long,
        expectedDepartedAt: String?,
    ): JobEmployeeManagementState =
        api.reinstateEmployee(employeeId, expectedDepartedAt).toState(activeStoreId)

    suspend fun setWorkStatus(
        storeId: String,
        employeeId: Long,
        worked: Boolean,
        version: Long,
    ): JobEmployeeManagementState =
        api.setEmployeeWorkStatus(
            employeeId,
            EmployeeWorkStatusRequest(
                status = if (worked) "WORK" else "LEAVE",
                expectedVersion = version,
            ),
        ).toState(storeId)

    suspend fun setAttendance(
        activeStoreId: String,
        employeeId: Long,
        date: String,
        worked: Boolean,
    ): JobEmployeeManagementState =
        api.setStoreEmployeeAttendance(
            employeeId,
            date,
            StoreEmployeeAttendanceRequest(worked = worked),
        ).toState(activeStoreId)

    suspend fun setTodayAttendance(
        activeStoreId: String,
        employeeId: Long,
        worked: Boolean,
    ): JobEmployeeManagementState =
        setAttendance(activeStoreId, employeeId, "today", worked)

    suspend fun setAttendanceRemark(
        activeStoreId: String,
        employeeId: Long,
        date: String,
        remark: String,
    ): JobEmployeeManagementState =
        api.setStoreEmployeeAttendanceRemark(
            employeeId,
            date,
            StoreEmployeeAttendanceRemarkRequest(remark = remark),
        ).toState(activeStoreId)

    suspend fun loadIdentityPreview(reference: EmployeeIdentityFileReference): Bitmap =
        requireNotNull(identityFiles) { "员工身份证文件组件未初始化" }.loadPreview(reference.thumbnailUrl)

    suspend fun updateProfileField(
        activeStoreId: String,
        change: EmployeeProfileChange,
    ): JobEmployeeManagementState {
        // Reload the current row so the change is applied to the latest server data.
        val loaded = load(activeStoreId)
        // An employee missing from the fresh load gives an IllegalStateException asking the user
        // to refresh.
        val reconciled = loaded.employees.firstOrNull { it.id == change.employeeId }
            ?: throw IllegalStateException("员工不存在，请刷新后查看")
        // The change is applied to the freshly loaded row, so every other field sent in the update
        // comes from that load and not from the caller's copy.
        val target = change.applyTo(reconciled)
        return api.updateStoreEmployee(target.id, target.toRequest()).toState(activeStoreId)
    }

    suspend fun replaceIdentity(
        activeStoreId: String,
        employeeId: Long,
        side: String,
        uri: String,
    ): JobEmployeeManagementState {
        val files = requireNotNull(identityFiles) { "员工身份证文件组件未初始化" }
        val remote = files.upload(employeeId, side, uri)
        return remote.toState(activeStoreId)
    }

    suspend fun loadIdentityOriginal(
        activeStoreId: String,
        employeeId: Long,
        side: String,
    ): Bitmap {
        // Any side other than "front" or "back" is rejected before any network call is made.
        require(side == "front" || side == "back") { "身份证图片方向不正确" }
        // Make sure the employee is still listed before fetching the original image.
        val latest = load(activeStoreId)
        val employee = latest.employees.firstOrNull { it.id == employeeId }
            ?: throw IllegalStateException("员工不存在，请刷新后查看")
        // The file key comes from the freshly loaded row. If that side has no reference, the call
        // fails and nothing is fetched.
        val reference = (if (side == "front") employee.identityFront else employee.identityBack)
            ?: throw IllegalStateException("暂未上传身份证照片")
        return requireNotNull(identityFiles) { "员工身份证文件组件未初始化" }
            .loadOriginal(employeeId, side, reference.fileKey)
    }

    private suspend fun uploadSelectedIdentityFiles(
        activeStoreId: String,
        employeeId: Long,
        employee: ManagedEmployee,
        initialPayload: StoreJobEmployeeStatePayload,
    ): JobEmployeeManagementState {
        // Blank URIs are skipped, and the front image is always uploaded before the back.
        val selections = listOf("front" to employee.identityFrontImageUri, "back" to employee.identityBackImageUri)
            .filter { !it.second.isBlank() }
        // With no images selected, the identity repository is not needed at all, so creation works
        // without it.
        if (selections.isEmpty()) return initialPayload.toState(activeStoreId)
        val repository = requireNotNull(identityFiles) { "员工身份证文件组件未初始化" }
        // latest always holds the payload from the last upload that succeeded, or the create
        // payload before any upload.
        var latest = initialPayload
        try {
            selections.forEach { (side, uri) ->
                latest = repository.upload(employeeId, side, uri)
            }
        } catch (cause: Exception) {
            // Reload the list to report what was actually stored; fall back to the last known payload.
            val latestState = runCatching { api.storeJobEmployees() }.getOrNull()?.toState(activeStoreId)
                ?: latest.toState(activeStoreId)
            // The caller gets the best-known state together with the original failure, with
            // initialPasswordSet kept from creation.
            throw EmployeeIdentityUploadException(
                recoveredState = latestState.copy(initialPasswordSet = initialPayload.initialPasswordSet),
                cause = cause,
            )
        }
        return latest.toState(activeStoreId)
    }
}

/*
 * Turns store job-employee payloads from the network layer into UI state, checking each field and
 * rejecting the whole response at the first inconsistency. toState walks the employees, their
 * attendance records and both task-assignment policies, and builds ManagedEmployee,
 * EmployeeAttendanceRecord and StoreTaskAssignmentPolicy values from them. toRequest goes the
 * other way for outgoing employee edits. Almost every rejection goes through
 * invalidJobEmployeeResponse, so callers get an ApiResponseException that names the failing field
 * rather than a partly converted state.
 */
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
                arrived = record.worked,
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
        deliveryTaskAssignment = deliveryTaskAssignment.toState("delivery"),
        purchaseTaskAssignment = purchaseTaskAssignment.toState("purchase"),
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
