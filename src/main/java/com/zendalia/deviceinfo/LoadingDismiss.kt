/*
 * Dismissing while loading has the same effect as closing, via closePage.
 */
package com.zendalia.deviceinfo

internal class LoadingDismiss(
    private val coordinator: JobEmployeeManagementPageCoordinator
) {
    operator fun invoke() {
        coordinator.closePage()
    }
}
