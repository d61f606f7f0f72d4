/*
 * Collects the tracking settings as fixed Long constants. Each name ends in its unit:
 * milliseconds, meters, degrees, bytes, records or days.
 */
package com.zendalia.deviceinfo.tracking

/**
 * Callers get these const values copied in when they are compiled, so changing a value only
 * affects code that is recompiled.
 */
object TrackingPolicy {
    const val VERSION = 1L
    const val LOCATION_FRESHNESS_MS = 30_000L
    const val ROUTE_INTERVAL_MS = 30_000L
    const val ROUTE_DISTANCE_METERS = 100L
    const val ROUTE_TURN_DEGREES = 30L
    const val UPLOAD_INTERVAL_MS = 20_000L
    const val MAXIMUM_MESSAGE_BYTES = 49_152L
    const val MAXIMUM_BATCH_RECORDS = 100L
    const val ACKNOWLEDGED_LOCAL_RETENTION_DAYS = 7L
    const val ROUTE_RETENTION_DAYS = 30L
    const val DEPARTURE_CONFIRMATION_MS = 10_000L
    const val STOP_CONFIRMATION_MS = 10_000L
    const val STATIONARY_RADIUS_METERS = 25L
    /**
     * The speed limits are whole meters per second because they are Long, so fractional speeds
     * cannot be set here.
     */
    const val STATIONARY_SPEED_METERS_PER_SECOND = 1L
    const val DRIVING_SPEED_METERS_PER_SECOND = 3L
    const val STEP_INACTIVITY_MS = 5_000L
    const val CONNECTION_DEADLINE_MS = 60_000L
    const val GPS_SAMPLE_TARGET_MS = 5_000L
    const val MAXIMUM_ACCURACY_METERS = 30L
}
