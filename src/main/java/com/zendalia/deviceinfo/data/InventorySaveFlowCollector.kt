/*
 * Converts each emitted entity with toInventorySaveData before forwarding it, and passes null
 * through unchanged; InventorySaveFlow uses it during collection.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.StoreInventorySaveEntity
import kotlinx.coroutines.flow.FlowCollector

class InventorySaveFlowCollector(
    private val downstream: FlowCollector<StoreInventorySaveData?>
) : FlowCollector<StoreInventorySaveEntity?> {
    override suspend fun emit(value: StoreInventorySaveEntity?) {
        downstream.emit(value?.toInventorySaveData())
    }
}
