/*
 * Marks a platform notification read if it is not already, then opens it, either as plain text or
 * through a notification interaction coordinator. The read copy replaces the matching entry in the
 * coordinator's list, and a generation check keeps a stale call from opening anything.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.PlatformNotificationData
import com.zendalia.deviceinfo.ui.MessageType
import java.util.concurrent.CancellationException

internal suspend fun MainRealtimeUiCoordinator.openPlatformNotificationAfterRead(
    notification: PlatformNotificationData,
    generation: Int,
    onOpened: () -> Unit,
    onFailed: () -> Unit,
    fromReminder: Boolean
) {
    try {
        // An already-read notification skips the repository call. Otherwise the copy that read
        // returns is used from here on.
        val opened = if (notification.readAt != null) {
            notification
        } else {
            platformNotificationRepository.read(notification.notificationKey)
        }
        platformNotifications = platformNotifications.map { item ->
            if (item.notificationKey == opened.notificationKey) opened else item
        }
        if (notification.readAt == null) {
            refreshPlatformNotificationSummary()
        }
        // If a newer notification load changed the generation, the list update stays but nothing
        // is opened or reported as opened.
        if (generation != notificationLoadGeneration) return
        if (opened.interaction.type == "NONE") {
            showNotificationDetail(opened.title + "\n\n" + opened.content)
        } else {
            interactionDetail?.close()
            interactionDetail = NotificationInteractionCoordinator(
                activity,
                scope,
                detailPageView,
                platformNotificationRepository,
                {
                    // The close callback returns where the user came from: a reminder just
                    // dismisses the page, otherwise the notification center reappears.
                    if (fromReminder) dismissDetailPage() else showNotificationCenter()
                },
                { messageRes -> showMessage(messageRes, MessageType.WARNING) }
            ).also { it.open(opened) }
        }
        onOpened()
    } catch (error: Exception) {
        // Cancellation is rethrown so coroutine cancellation still propagates instead of being
        // shown as a failure.
        if (error is CancellationException) throw error
        onFailed()
        showMessage(R.string.store_notification_operation_failed, MessageType.WARNING)
    }
}
