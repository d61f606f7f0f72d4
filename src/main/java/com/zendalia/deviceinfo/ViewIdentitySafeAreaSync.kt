/*
 * Passes the visible flag straight to the coordinator's bottom safe area visibility sync, with no
 * checks.
 */
package com.zendalia.deviceinfo

internal class ViewIdentitySafeAreaSync(
    private val coordinator: JobEmployeeManagementPageCoordinator
) {
    operator fun invoke(visible: Boolean) {
        coordinator.syncBottomSafeAreaVisibility(visible)
    }
}
