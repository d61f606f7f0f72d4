/*
 * Adapts MainSessionAccessController to an ApiException-to-Boolean function, and the Boolean is
 * exactly what handleTerminalApiFailure returns for that error.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.ApiException

internal class CreateAppShell98TerminalFailure(
    private val receiver: MainSessionAccessController,
) : Function1<ApiException, Boolean> {
    override fun invoke(error: ApiException): Boolean {
        return receiver.handleTerminalApiFailure(error)
    }
}
