/*
 * Flow collector that asks the coordinator to refresh the platform notification summary on every
 * emission.
 */
package com.zendalia.deviceinfo

import kotlinx.coroutines.flow.FlowCollector

internal class StartRefreshCollector(
    private val coordinator: MainRealtimeUiCoordinator,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        coordinator.refreshPlatformNotificationSummary()
    }
}
