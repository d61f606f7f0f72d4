/*
 * Replaces one side of an employee's identity record for the active store through the repository,
 * passing the Uri as a string, then publishes the returned state.
 */
package com.zendalia.deviceinfo

import android.net.Uri

import com.zendalia.deviceinfo.ui.ManagedEmployee

internal suspend fun JobEmployeeManagementPageCoordinator.replaceEmployeeIdentity(
    employee: ManagedEmployee,
    side: String,
    uri: Uri,
) {
    val replaceRequest: suspend () -> Unit = {
        val replacedState = repository.replaceIdentity(activeStoreId, employee.id, side, uri.toString())
        publishState(replacedState, true)
    }
    replaceRequest()
}
