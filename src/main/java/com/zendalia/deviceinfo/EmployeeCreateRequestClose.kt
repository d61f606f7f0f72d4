/*
 * Asks the employee creation view to close itself, with no coordinator involved.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.EmployeeCreatePageView

internal class EmployeeCreateRequestClose(
    private val view: EmployeeCreatePageView
) {
    operator fun invoke() {
        view.requestClose()
    }
}
