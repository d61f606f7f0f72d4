/*
 * Asks the coordinator to refresh its visible state, taking no input.
 */
package com.zendalia.deviceinfo

internal class ManagementRefreshVisibleState(
    private val coordinator: JobEmployeeManagementPageCoordinator
) {
    operator fun invoke() {
        coordinator.refreshVisibleState()
    }
}
