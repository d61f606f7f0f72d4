/*
 * Filters one realtime socket event by id and type, then routes it to the app's change signals.
 * Events at or below the running highest id are dropped. Heartbeat and pong events only advance
 * that id. A shared-due removal is published and returns early. Payment and sync events may
 * refresh the prepared payment QR on the main dispatcher. Every other event either queues a task
 * snapshot refresh or invalidates online read scopes. highestEventId is changed in place, so the
 * caller's LongRef keeps the high-water mark between calls.
 */
package com.zendalia.deviceinfo.realtime

import com.zendalia.deviceinfo.auth.EmployeeAccessInvalidationEvents
import com.zendalia.deviceinfo.data.OnlineDataSignals
import com.zendalia.deviceinfo.data.OnlineReadScope
import com.zendalia.deviceinfo.data.onlineScopesForRealtime
import com.zendalia.deviceinfo.data.realtimeEventNeedsTaskSnapshot
import com.zendalia.deviceinfo.data.network.StoreSocketEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun StoreRealtimeService.handleRealtimeEvent(
    event: StoreSocketEvent,
    highestEventId: Ref.LongRef,
    accountId: String,
    storeId: String,
) {
    // Skip events that were already handled.
    val eventId = event.eventId
    // Events without an id are never deduplicated. With element 10, ids 10 and 7 are dropped,
    // while 11 passes and becomes the new mark.
    if (eventId != null && eventId <= highestEventId.element) return
    if (eventId != null) highestEventId.element = eventId
    // The id was already recorded above, so keep-alive events still advance the mark before being
    // ignored.
    if (event.type == "heartbeat" || event.type == "pong") return
    val payload = event.payload as? JsonObject
    val sharedDueRemoved =
        (payload?.get("sharedDueRemoved") as? JsonPrimitive)?.content == "true"
    val resourceKey = (payload?.get("resourceKey") as? JsonPrimitive)?.content
    if (
        event.type == "customer.delivery.changed" &&
        sharedDueRemoved &&
        resourceKey != null
    ) {
        SharedDueRemovals.events.emit(
            SharedDueRemoval(
                accountId,
                storeId,
                resourceKey,
            ),
        )
        // Invalidates the event's scopes minus DELIVERY, then returns before any later branch
        // runs.
        OnlineDataSignals.invalidate(
            onlineScopesForRealtime(event.type) - OnlineReadScope.DELIVERY,
        )
        return
    }
    if (event.type == "payment.configuration.changed" || event.type == "sync.required") {
        val prepared = container.paymentQrPreparation.state.value
        val incomingVersion = payload
            ?.get("resourceVersion")
            ?.let { value -> (value as? JsonPrimitive)?.content?.toLongOrNull() }
        // Refresh needs a prepared account. For example, with a prepared version of 5, an incoming
        // 5 is skipped, while 6, a missing value or a non-numeric value all refresh.
        if (
            prepared.accountId.isNotBlank() &&
            (event.type == "sync.required" || incomingVersion == null || incomingVersion > prepared.version)
        ) {
            withContext(Dispatchers.Main.immediate) {
                container.paymentQrPreparation.refresh(
                    prepared.accountId,
                    prepared.storeId,
                    true,
                )
            }
        }
    }
    // sync.required has no return, so it also reaches the generic routing below.
    if (event.type == "sync.required") {
        EmployeeAccessInvalidationEvents.notifyChanged()
    }
    if (event.type == "store.popup-message.created") {
        StoreRealtimePopupMessageEvents.notifyChanged()
        return
    }
    if (event.type == "platform.notification.changed") {
        StoreRealtimePlatformNotificationEvents.notifyChanged()
        return
    }
    if (event.type == "customer.profile-change.changed") {
        // This falls through, and below it is the only type that passes false as the second
        // invalidate argument.
        StoreRealtimeCustomerProfileChangeEvents.notifyChanged()
    }
    if (realtimeEventNeedsTaskSnapshot(event.type)) {
        // If eventRefresh is null, nothing is queued for this event.
        eventRefresh?.offer(setOf(event.type))
    } else {
        OnlineDataSignals.invalidate(
            onlineScopesForRealtime(event.type),
            event.type != "customer.profile-change.changed",
            (payload?.get("customerId") as? JsonPrimitive)
                ?.content
                ?.takeIf { value -> value.toLongOrNull()?.let { it > 0 } == true },
        )
    }
}
