/*
 * Returns the string resource explaining why a task or business operation is blocked, or null when
 * it may proceed. Checks run in a fixed order, so being offline is reported before any task or
 * verification problem.
 */
package com.zendalia.deviceinfo

import androidx.annotation.StringRes

import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.data.StoreTaskData

@StringRes
fun taskOperationBlockReason(
    task: StoreTaskData?,
    accountId: String,
    storeId: String,
    taskType: String,
    allowPending: Boolean = false,
    online: Boolean = OnlineNetworkState.available.value
): Int? {
    if (!online) return R.string.offline_operation_blocked
    if (task == null) return R.string.task_operation_not_running
    // A task recorded for another store, user or task type is reported as changed scope rather
    // than as not running.
    if (
        task.storeId != storeId ||
        task.assignedUserId != accountId ||
        task.taskType != taskType
    ) {
        return R.string.task_operation_scope_changed
    }
    // PENDING passes only when the caller sets allowPending; any other status falls through to not
    // running.
    if (task.status == "IN_PROGRESS" ||
        (allowPending && task.status == "PENDING")
    ) {
        return null
    }
    return R.string.task_operation_not_running
}

@StringRes
internal fun businessOperationBlockReason(
    state: StoreBusinessUiState,
    requireRunning: Boolean = true,
    online: Boolean = OnlineNetworkState.available.value
): Int? = when {
    !online -> R.string.offline_operation_blocked
    state.verificationStatus != BusinessVerificationStatus.VERIFIED ->
        R.string.business_verification_required
    // With requireRunning false, a verified business that is not running is allowed.
    requireRunning && !state.running -> R.string.business_operation_not_running
    else -> null
}
