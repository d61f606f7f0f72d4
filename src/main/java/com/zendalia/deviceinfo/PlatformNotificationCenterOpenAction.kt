/*
 * Adapts the coordinator's mark-read-and-open step into a function value that takes one
 * notification, so it can be passed wherever such a callback is expected.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.PlatformNotificationData

private class PlatformNotificationCenterOpenAction(
    private val coordinator: MainRealtimeUiCoordinator
) : (PlatformNotificationData) -> Unit {
    override fun invoke(notification: PlatformNotificationData) {
        coordinator.markPlatformNotificationReadAndOpen(notification)
    }
}
