/*
 * Closing while loading calls the coordinator's closePage with no extra steps.
 */
package com.zendalia.deviceinfo

internal class LoadingClose(
    private val coordinator: JobEmployeeManagementPageCoordinator
) {
    operator fun invoke() {
        coordinator.closePage()
    }
}
