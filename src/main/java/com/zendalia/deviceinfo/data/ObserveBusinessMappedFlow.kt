/*
 * Turns a flow of nullable business-process cache entities into a flow of VerifiedBusinessProcess
 * values by collecting upstream through an ObserveBusinessMappedCollector that converts each
 * emission.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.StoreBusinessProcessCacheEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveBusinessMappedFlow(
    private val upstream: Flow<StoreBusinessProcessCacheEntity?>
) : Flow<VerifiedBusinessProcess?> {
    override suspend fun collect(collector: FlowCollector<VerifiedBusinessProcess?>) {
        upstream.collect(ObserveBusinessMappedCollector(collector))
    }
}
