/*
 * Turns a flow of notification entity lists into a flow of UserNotificationData lists; upstream is
 * collected only when this flow is, through an ObserveNotificationsMappedCollector.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.UserNotificationCacheEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveNotificationsMappedFlow(
    private val upstream: Flow<List<UserNotificationCacheEntity>>
) : Flow<List<UserNotificationData>> {
    override suspend fun collect(collector: FlowCollector<List<UserNotificationData>>) {
        upstream.collect(ObserveNotificationsMappedCollector(collector))
    }
}
