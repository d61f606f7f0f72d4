/*
 * Adapts a flow of nullable StoreInventorySaveEntity into a flow of StoreInventorySaveData by
 * wrapping each downstream collector in InventorySaveFlowCollector.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.StoreInventorySaveEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class InventorySaveFlow(
    private val upstream: Flow<StoreInventorySaveEntity?>
) : Flow<StoreInventorySaveData?> {
    override suspend fun collect(collector: FlowCollector<StoreInventorySaveData?>) {
        upstream.collect(InventorySaveFlowCollector(collector))
    }
}
