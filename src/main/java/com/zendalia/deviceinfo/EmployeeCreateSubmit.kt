/*
 * Sends an edit result to the coordinator to create an employee, and completed receives the
 * coordinator's String result.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.EmployeeEditResult

internal class EmployeeCreateSubmit(
    private val coordinator: JobEmployeeManagementPageCoordinator
) {
    operator fun invoke(result: EmployeeEditResult, completed: (String?) -> Unit) {
        coordinator.createEmployee(result, completed)
    }
}
