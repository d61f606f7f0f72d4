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

import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.EmployeeLoginPolicyPayload
import com.zendalia.deviceinfo.data.network.EmployeeWorkStatusRequest
import com.zendalia.deviceinfo.data.network.StoreEmployeeAttendanceRemarkRequest
import com.zendalia.deviceinfo.data.network.StoreEmployeeAttendanceRequest
import com.zendalia.deviceinfo.data.network.StoreJobEmployeeStatePayload
import com.zendalia.deviceinfo.ui.EmployeeIdentityFileReference
import com.zendalia.deviceinfo.ui.EmployeeProfileChange
import com.zendalia.deviceinfo.ui.JobEmployeeManagementState
import com.zendalia.deviceinfo.ui.ManagedEmployee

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
        return state.copy(loginAllowed = policy.allowed)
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
                state = latestState.copy(initialPasswordSet = initialPayload.initialPasswordSet),
                cause = cause,
            )
        }
        return latest.toState(activeStoreId)
    }
}
