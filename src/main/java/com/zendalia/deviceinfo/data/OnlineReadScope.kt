/*
 * Read scopes that a realtime event can affect; ALL stands for every scope.
 */
@file:JvmName("OnlineReadScopeKt")

package com.zendalia.deviceinfo.data

enum class OnlineReadScope {
    ALL,
    STORE,
    DELIVERY,
    PURCHASE,
    CUSTOMER,
    MANAGEMENT,
    DETAIL,
}

/*
 * Maps realtime event types to the read scopes they affect and tests those scopes against the ones
 * in view. Ignored types give an empty set and unknown types give ALL. The overlap check treats
 * ALL on either side as a match, so an unknown event refreshes everything while an ignored one
 * refreshes nothing.
 */
internal fun onlineScopesForRealtime(type: String): Set<OnlineReadScope> = when (type) {
    "heartbeat", "pong", "notification.changed", "platform.notification.changed", "store.popup-message.created" -> emptySet()
    "task.location.changed" -> setOf(OnlineReadScope.DETAIL)
    "task.changed" -> setOf(
        OnlineReadScope.STORE,
        OnlineReadScope.DELIVERY,
        OnlineReadScope.PURCHASE,
        OnlineReadScope.CUSTOMER,
        OnlineReadScope.DETAIL,
    )
    "customer.delivery.changed" -> setOf(
        OnlineReadScope.STORE,
        OnlineReadScope.DELIVERY,
        OnlineReadScope.CUSTOMER,
        OnlineReadScope.DETAIL,
    )
    "customer.profile-change.changed" -> setOf(
        OnlineReadScope.STORE,
        OnlineReadScope.DELIVERY,
        OnlineReadScope.PURCHASE,
        OnlineReadScope.CUSTOMER,
        OnlineReadScope.DETAIL,
    )
    else -> setOf(OnlineReadScope.ALL)
}

/**
 * Only these five types return true. Unknown types return false here, unlike the scope mapping,
 * where they become ALL.
 */
internal fun realtimeEventNeedsTaskSnapshot(type: String): Boolean = when (type) {
    "customer.delivery.changed", "business.closed", "sync.required", "business.changed", "task.changed" -> true
    else -> false
}

internal fun onlineScopesOverlap(
    affected: Set<OnlineReadScope>,
    visible: Set<OnlineReadScope>,
): Boolean = if (affected.isEmpty()) {
    // An empty affected set never overlaps, even when visible holds ALL, so ignored events stay
    // ignored.
    false
} else if (OnlineReadScope.ALL in affected || OnlineReadScope.ALL in visible) {
    true
} else {
    affected.any { it in visible }
}
