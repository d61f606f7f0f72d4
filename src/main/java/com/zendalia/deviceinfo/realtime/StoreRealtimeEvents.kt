/*
 * Process-wide signals raised by realtime socket events: a new store popup message, a changed
 * platform notification and a changed customer profile request. tryEmit with one buffered slot
 * never suspends the socket handler.
 */
package com.zendalia.deviceinfo.realtime

import kotlinx.coroutines.flow.MutableSharedFlow

object StoreRealtimePopupMessageEvents {
    val events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    fun notifyChanged() {
        events.tryEmit(Unit)
    }
}

object StoreRealtimePlatformNotificationEvents {
    val events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    fun notifyChanged() {
        events.tryEmit(Unit)
    }
}

object StoreRealtimeCustomerProfileChangeEvents {
    val events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    fun notifyChanged() {
        events.tryEmit(Unit)
    }
}
