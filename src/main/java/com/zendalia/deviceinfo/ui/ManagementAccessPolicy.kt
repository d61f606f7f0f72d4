/*
 * Derives which management screens a user may see from an employee access payload, which may be
 * null. The role flags and the three action lists are computed once at construction;
 * showsEmployeeTutorials and employeeWorkActions are getters, so they re-read the payload on each
 * access. Every list except supportActions is filtered through allows, which maps each action to
 * one flag or permission. With a null payload, only HELP_FEEDBACK and SOFTWARE_VERSION are
 * allowed.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.network.EmployeeAccessPayload

internal class ManagementAccessPolicy(
    private val access: EmployeeAccessPayload?,
) {
    /**
     * When access is null, both isOwner and isEmployee are false.
     */
    val isOwner: Boolean = access?.isOwner == true
    val isEmployee: Boolean = access?.isOwner == false
    val showsServicePoints: Boolean = isOwner
    val showsEmployeeManagement: Boolean = access?.has("EMPLOYEE_MANAGEMENT") == true
    val showsEmployeeTutorials: Boolean
        get() {
            val current = access ?: return false
            // Without a live context the payload is checked against itself, so the user and store
            // checks pass trivially.
            val live = current.liveAccessContext ?: current
            // Tutorials require both contexts to be allowed, an EMPLOYEE role, the same user and
            // store, no task continuation and no STORE_MANAGEMENT permission.
            return current.isAllowed &&
                live.isAllowed &&
                live.memberRole == "EMPLOYEE" &&
                live.userId == current.userId &&
                live.storeId == current.storeId &&
                !live.taskContinuation &&
                !live.has("STORE_MANAGEMENT")
        }
    /**
     * These lists call allows during construction, so they must stay declared below the flags that
     * allows reads, or those flags would still be false.
     */
    val quickActions: List<ManagementAction> = createManagementQuickActions().filter(::allows)
    val settingActions: List<ManagementAction> = createManagementSettingActions().filter(::allows)
    /**
     * supportActions is not filtered by allows; it is picked by tier, with owners getting the full
     * set and EMPLOYEE_MANAGEMENT holders getting job settings plus help and version.
     */
    val supportActions: List<ManagementAction> = if (isOwner) {
        createManagementSupportActions()
    } else if (showsEmployeeManagement) {
        listOf(
            ManagementAction.JOB_SETTINGS,
            ManagementAction.HELP_FEEDBACK,
            ManagementAction.SOFTWARE_VERSION,
        )
    } else {
        listOf(ManagementAction.HELP_FEEDBACK, ManagementAction.SOFTWARE_VERSION)
    }

    val employeeWorkActions: List<ManagementAction>
        get() = listOf(
            ManagementAction.EMPLOYEE_TUTORIALS,
            ManagementAction.EMPLOYEE_TASK_RECORDS,
            ManagementAction.EMPLOYEE_WORK_MONTH,
            ManagementAction.EMPLOYEE_STATISTICS,
        ).filter(::allows)

    /**
     * Any action not listed here falls to else and is allowed for owners only.
     */
    fun allows(action: ManagementAction): Boolean = when (action) {
        ManagementAction.HELP_FEEDBACK -> true
        ManagementAction.STORE_INVENTORY -> access?.has("STOCKTAKING") == true
        ManagementAction.SERVICE_POINT_VIEW_RECHARGE -> showsServicePoints
        ManagementAction.SWITCH_STORE -> isOwner || isEmployee
        ManagementAction.PERSONAL_COMMON_SETTINGS -> isOwner || isEmployee
        ManagementAction.EMPLOYEE_ACCOUNT -> isEmployee
        ManagementAction.EMPLOYEE_WORK_MONTH,
        ManagementAction.EMPLOYEE_TASK_RECORDS,
        ManagementAction.EMPLOYEE_STATISTICS,
        -> isEmployee
        ManagementAction.EMPLOYEE_TUTORIALS -> showsEmployeeTutorials
        ManagementAction.JOB_SETTINGS -> showsEmployeeManagement
        ManagementAction.SOFTWARE_VERSION -> true
        else -> isOwner
    }
}
