/*
 * Maps every entity of each emitted list with toData and emits the new list downstream in the same
 * order; an empty list is forwarded as an empty list.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.UserNotificationCacheEntity
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveNotificationsMappedCollector(
    private val collector: FlowCollector<List<UserNotificationData>>
) : FlowCollector<List<UserNotificationCacheEntity>> {
    override suspend fun emit(value: List<UserNotificationCacheEntity>) {
        collector.emit(value.map { it.toData() })
    }
}
