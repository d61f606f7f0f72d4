/*
 * Reads the employee management state for the store id the coordinator currently holds as active,
 * through the coordinator's employee repository.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.JobEmployeeManagementState

// Loads the employee state of the active store.
internal class EmployeeLoadFunction(
    private val coordinator: BusinessOpeningCheckPageCoordinator
) {
    suspend operator fun invoke(): JobEmployeeManagementState {
        return coordinator.employeeRepository.load(coordinator.activeStoreId)
    }
}
