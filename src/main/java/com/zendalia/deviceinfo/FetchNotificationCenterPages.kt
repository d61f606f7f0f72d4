/*
 * Reloads the notification center from the first page, following cursors for up to requiredPages
 * pages. It then drops duplicate keys, orders the items and stores them with the last cursor and
 * page count. A stale generation discards the results, and otherwise the center is rendered after
 * either success or failure.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.PlatformNotificationData
import com.zendalia.deviceinfo.data.orderPlatformNotifications
import com.zendalia.deviceinfo.ui.MessageType
import java.util.concurrent.CancellationException

private suspend fun MainRealtimeUiCoordinator.fetchNotificationCenterPages(
    requiredPages: Int,
    generation: Int
) {
    try {
        val loaded = mutableListOf<PlatformNotificationData>()
        var nextCursor: String? = null
        var pagesFetched = 0
        for (index in 0 until requiredPages) {
            val page = platformNotificationRepository.page(nextCursor)
            loaded += page.items
            nextCursor = page.nextCursor
            pagesFetched += 1
            // A null cursor means there are no more pages. For example, requiredPages 3 with only
            // 2 pages available stops with pagesFetched 2.
            if (nextCursor == null) break
        }
        if (generation != notificationLoadGeneration) return
        platformNotifications = orderPlatformNotifications(
            loaded.distinctBy { it.notificationKey }
        )
        platformNotificationNextCursor = nextCursor
        notificationPageCount = pagesFetched
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        if (generation != notificationLoadGeneration) return
        showMessage(R.string.store_notification_load_failed, MessageType.WARNING)
    }
    if (generation == notificationLoadGeneration) {
        renderPlatformNotificationCenter()
    }
}
