/*
 * Runs an employee loader through the coordinator's shared loadSource step, tagged EMPLOYEES, and
 * returns that step's result.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.JobEmployeeManagementState
import kotlinx.coroutines.CoroutineScope

internal class EmployeeRequest(
    private val coordinator: BusinessOpeningCheckPageCoordinator
) {
    /**
     * The return type admits null even though the loader always returns a state.
     */
    suspend operator fun invoke(scope: CoroutineScope): JobEmployeeManagementState? {
        val loader = com.zendalia.deviceinfo.EmployeeLoadFunction(coordinator)
        return coordinator.loadSource(
            com.zendalia.deviceinfo.BusinessOpeningDataSource.EMPLOYEES,
            loader::invoke
        )
    }
}
