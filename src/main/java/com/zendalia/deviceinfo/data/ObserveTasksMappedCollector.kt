/*
 * Converts each emitted task-entity list element by element with toData, keeping its order and
 * size, and emits the result to the wrapped collector.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.StoreTaskCacheEntity
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveTasksMappedCollector(
    private val collector: FlowCollector<List<StoreTaskData>>
) : FlowCollector<List<StoreTaskCacheEntity>> {
    override suspend fun emit(value: List<StoreTaskCacheEntity>) {
        collector.emit(value.map { it.toData() })
    }
}
