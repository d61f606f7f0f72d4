/*
 * Calls the coordinator's closePage, just as the other close and dismiss handlers do.
 */
package com.zendalia.deviceinfo

internal class LoadFailureClose(
    private val coordinator: JobEmployeeManagementPageCoordinator
) {
    operator fun invoke() {
        coordinator.closePage()
    }
}
