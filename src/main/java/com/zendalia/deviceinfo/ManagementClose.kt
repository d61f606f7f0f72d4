/*
 * Closes the management page through the coordinator's closePage, with no other action.
 */
package com.zendalia.deviceinfo

internal class ManagementClose(
    private val coordinator: JobEmployeeManagementPageCoordinator
) {
    operator fun invoke() {
        coordinator.closePage()
    }
}
