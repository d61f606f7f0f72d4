/*
 * Saves one profile field for the active store, publishes the returned state, then calls finish
 * with null.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.EmployeeProfileChange

internal suspend fun JobEmployeeManagementPageCoordinator.applyProfileChange(
    change: EmployeeProfileChange,
    finish: (String?) -> Unit
) {
    val nextState = repository.updateProfileField(activeStoreId, change)
    publishState(nextState, showSavedMessage = true)
    // This is reached only when the update and publish both return normally.
    finish(null)
}
