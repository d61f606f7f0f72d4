/*
 * Dismissal here simply calls closePage, identical to the close handler's effect.
 */
package com.zendalia.deviceinfo

internal class ManagementDismiss(
    private val coordinator: JobEmployeeManagementPageCoordinator
) {
    operator fun invoke() {
        coordinator.closePage()
    }
}
