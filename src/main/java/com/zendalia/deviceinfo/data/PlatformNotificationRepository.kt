/*
 * Wraps the notification API client and turns each network payload into app-side data, with the
 * poll fields grouped under a nested interaction object. A page request sorts only the items of
 * that one page, so pinned items come first and the newest follow, while the server's cursor is
 * passed through unchanged. The read, detail and submit calls each return the server's copy of a
 * single notification after that call.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.NotificationAnswerPayload
import com.zendalia.deviceinfo.data.network.PlatformNotificationPayload

/**
 * Category strings are compared against a notification's category, and the ordering below checks
 * only PINNED.
 */
const val PLATFORM_NOTIFICATION_PINNED = "PINNED"
const val PLATFORM_NOTIFICATION_URGENT = "URGENT"
const val PLATFORM_NOTIFICATION_NORMAL = "NORMAL"

class PlatformNotificationRepository(private val api: EggApiClient) {
    /**
     * The sort applies within a page only, so a pinned item on a later page never moves ahead of
     * items on earlier pages.
     */
    suspend fun page(cursor: String? = null, limit: Int = 50): PlatformNotificationPageData {
        val response = api.platformNotifications(cursor = cursor, limit = limit)
        return PlatformNotificationPageData(
            items = orderPlatformNotifications(response.items.map { it.toData() }),
            nextCursor = response.nextCursor
        )
    }

    suspend fun read(notificationKey: String): PlatformNotificationData =
        api.readPlatformNotification(notificationKey).toData()

    suspend fun detail(key: String): PlatformNotificationData =
        api.platformNotificationDetail(key).toData()

    suspend fun submit(key: String, answer: NotificationAnswerPayload): PlatformNotificationData {
        // Option keys are sorted before sending, so picking ["b","a"] or ["a","b"] gives the same
        // payload, and duplicates are kept.
        val normalizedPayload = answer.copy(optionKeys = answer.optionKeys.sorted())
        return api.submitPlatformNotification(key, normalizedPayload).toData()
    }

    /**
     * Payload fields are copied one to one, except the poll fields, which move into the nested
     * interaction object.
     */
    private fun PlatformNotificationPayload.toData(): PlatformNotificationData = PlatformNotificationData(
        notificationKey = notificationKey,
        category = category,
        title = title,
        content = content,
        version = version,
        readAt = readAt,
        createdAt = createdAt,
        updatedAt = updatedAt,
        interaction = NotificationInteractionData(
            type = interactionType,
            pollMode = pollMode,
            resultVisibility = resultVisibility,
            maxChoices = maxChoices,
            closesAt = closesAt,
            isClosed = isClosed,
            options = options,
            response = myResponse,
            results = results
        )
    )
}

// Pinned first, then newest first, then by key descending.
fun orderPlatformNotifications(items: List<PlatformNotificationData>): List<PlatformNotificationData> = items.sortedWith(
    compareBy<PlatformNotificationData> { if (it.category == PLATFORM_NOTIFICATION_PINNED) 0 else 1 }
        .thenByDescending { it.createdAt }
        .thenByDescending { it.notificationKey }
)
