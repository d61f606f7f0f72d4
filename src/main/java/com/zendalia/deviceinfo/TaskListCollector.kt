/*
 * Collects lists of store tasks from a flow and passes each emitted list to the coordinator's
 * renderTasks, in the order they arrive.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.StoreTaskData
import kotlinx.coroutines.flow.FlowCollector

private class TaskListCollector(
    private val coordinator: MainRealtimeUiCoordinator
) : FlowCollector<List<StoreTaskData>> {
    override suspend fun emit(value: List<StoreTaskData>) {
        coordinator.renderTasks(value)
    }
}
