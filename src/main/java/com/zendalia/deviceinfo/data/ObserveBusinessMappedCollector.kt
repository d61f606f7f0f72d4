/*
 * Converts each emitted cache entity with toData and forwards it to the wrapped collector; a null
 * entity is passed on as null without conversion.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.StoreBusinessProcessCacheEntity
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveBusinessMappedCollector(
    private val collector: FlowCollector<VerifiedBusinessProcess?>
) : FlowCollector<StoreBusinessProcessCacheEntity?> {
    override suspend fun emit(value: StoreBusinessProcessCacheEntity?) {
        collector.emit(value?.toData())
    }
}
