/*
 * Process-wide connection phase of StoreRealtimeService; STOPPED until the service first connects.
 */
package com.zendalia.deviceinfo.realtime

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object StoreRealtimeConnectionState {
    private val current = MutableStateFlow(RealtimeConnectionStatus.STOPPED)
    val status: StateFlow<RealtimeConnectionStatus> = current.asStateFlow()

    fun update(status: RealtimeConnectionStatus) {
        current.value = status
    }
}
