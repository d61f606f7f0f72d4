/*
 * Exposes a flow of cached store-task lists as StoreTaskData lists, delegating collection to
 * upstream with an ObserveTasksMappedCollector that converts each emitted list.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.StoreTaskCacheEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveTasksMappedFlow(
    private val upstream: Flow<List<StoreTaskCacheEntity>>
) : Flow<List<StoreTaskData>> {
    override suspend fun collect(collector: FlowCollector<List<StoreTaskData>>) {
        upstream.collect(ObserveTasksMappedCollector(collector))
    }
}
