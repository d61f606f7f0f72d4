/*
 * Delegates finishing employee creation to the coordinator, passing no data.
 */
package com.zendalia.deviceinfo

internal class EmployeeCreateFinish(
    private val coordinator: JobEmployeeManagementPageCoordinator
) {
    operator fun invoke() {
        coordinator.finishEmployeeCreation()
    }
}
