/*
 * Feeds the collector the task flow for the selected process key. When no process or no key is
 * selected, it emits a single empty list instead.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.StoreTaskData
import com.zendalia.deviceinfo.data.VerifiedBusinessProcess
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun MainRealtimeUiCoordinator.emitProcessTasks(
    collector: FlowCollector<List<StoreTaskData>>,
    selectedProcess: VerifiedBusinessProcess?
) {
    val processKey = selectedProcess?.processKey
    val flow = if (processKey == null) {
        flowOf(emptyList())
    } else {
        repository.observeTasks(accountId, storeId, processKey)
    }
    // emitAll returns only once the chosen flow completes.
    collector.emitAll(flow)
}
