/*
 * Maps a flow of nullable notification cache entities to UserNotificationData; nothing runs until
 * collect is called, and each collect wraps its collector in a new
 * ObserveLatestUnreadMappedCollector.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.UserNotificationCacheEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveLatestUnreadMappedFlow(
    private val upstream: Flow<UserNotificationCacheEntity?>
) : Flow<UserNotificationData?> {
    override suspend fun collect(collector: FlowCollector<UserNotificationData?>) {
        upstream.collect(ObserveLatestUnreadMappedCollector(collector))
    }
}
