/*
 * Pure predicates that classify access and API errors for the pending task assignment flow.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.EmployeeAccessPayload

fun canManagePendingAssignments(
    access: EmployeeAccessPayload?,
    storeId: String
): Boolean {
    // Management needs non-null, allowed access for exactly this store that is not limited to task
    // continuation and holds STORE_MANAGEMENT.
    return access != null && access.isAllowed &&
        !access.onlyTaskContinuation &&
        access.storeId == storeId &&
        access.has("STORE_MANAGEMENT")
}

fun pendingTransferNeedsResolution(error: Exception): Boolean {
    // Any non-ApiException counts as unresolved; an ApiException counts only on a 5xx status or
    // one of the two client-request codes.
    return if (error is ApiException) {
        error.statusCode >= 500 || error.code in setOf(
            "CLIENT_REQUEST_PROCESSING",
            "CLIENT_REQUEST_UNKNOWN"
        )
    } else {
        true
    }
}

fun pendingTransferScopeChanged(error: Exception): Boolean {
    return error is ApiException && error.code in setOf(
        "PENDING_TASK_CHANGED",
        "PENDING_SELECTION_COUNT_CHANGED",
        "PENDING_SELECTION_EMPTY"
    )
}

fun pendingSelectionExpired(error: Exception): Boolean {
    return error is ApiException && error.code == "PENDING_SELECTION_EXPIRED"
}
