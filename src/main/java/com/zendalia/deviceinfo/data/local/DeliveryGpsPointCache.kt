/*
 * Names the four states a cached delivery GPS point may hold; the entity's init block rejects any
 * status outside DELIVERY_GPS_POINT_STATES.
 */
package com.zendalia.deviceinfo.data.local

internal const val DELIVERY_GPS_PENDING_ONLINE_ONCE = "PENDING_ONLINE_ONCE"

internal const val DELIVERY_GPS_SENT = "SENT"

internal const val DELIVERY_GPS_LOCAL_ONLY = "LOCAL_ONLY"

internal const val DELIVERY_GPS_LEGACY_LOCAL_ONLY = "LEGACY_LOCAL_ONLY"

internal val DELIVERY_GPS_POINT_STATES: Set<String> = setOf(
    DELIVERY_GPS_PENDING_ONLINE_ONCE,
    DELIVERY_GPS_SENT,
    DELIVERY_GPS_LOCAL_ONLY,
    DELIVERY_GPS_LEGACY_LOCAL_ONLY,
)
