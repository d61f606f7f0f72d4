/*
 * Forwards each nullable notification entity to the wrapped collector after toData; a null
 * upstream value reaches downstream as null, so an absent entity stays absent.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.UserNotificationCacheEntity
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveLatestUnreadMappedCollector(
    private val collector: FlowCollector<UserNotificationData?>
) : FlowCollector<UserNotificationCacheEntity?> {
    override suspend fun emit(value: UserNotificationCacheEntity?) {
        collector.emit(value?.toData())
    }
}
