/*
 * Dismissing after a load failure closes the page through the coordinator.
 */
package com.zendalia.deviceinfo

internal class LoadFailureDismiss(
    private val coordinator: JobEmployeeManagementPageCoordinator
) {
    operator fun invoke() {
        coordinator.closePage()
    }
}
