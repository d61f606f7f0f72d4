/*
 * Exposes MainActivity as a one-argument callback that hands every ManagementAction it receives to
 * handleManagementAction, with nothing added or filtered.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.ManagementAction

internal class CreateAppShell74ManagementAction(
    private val receiver: MainActivity,
) : Function1<ManagementAction, Unit> {
    override fun invoke(action: ManagementAction) {
        receiver.handleManagementAction(action)
    }
}
