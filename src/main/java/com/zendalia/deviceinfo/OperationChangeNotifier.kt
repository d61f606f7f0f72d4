/*
 * Forwards an operation name to the online data signals as an operation change.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.OnlineDataSignals

internal class OperationChangeNotifier(
    private val signals: OnlineDataSignals
) {
    operator fun invoke(operation: String) {
        signals.operationChanged(operation)
    }
}
