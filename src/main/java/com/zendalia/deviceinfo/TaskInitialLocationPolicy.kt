/*
 * Decides whether a location fix is good enough to start a task with. Coordinates must be finite
 * and in range, accuracy must be positive and at most 100 m, and the fix must be at most 120000 ms
 * old.
 */
package com.zendalia.deviceinfo

const val MAXIMUM_TASK_INITIAL_LOCATION_AGE_MILLIS = 120_000L
const val MAXIMUM_TASK_INITIAL_LOCATION_ACCURACY_METERS = 100.0

internal fun isUsableTaskInitialLocation(
    latitude: Double,
    longitude: Double,
    accuracyMeters: Double,
    capturedAtEpochMillis: Long,
    nowEpochMillis: Long = System.currentTimeMillis()
): Boolean {
    // Negative when the capture time is ahead of now, which the 0 lower bound rejects. For
    // example, a fix captured 130000 ms ago fails, while one captured 120000 ms ago passes.
    val captureAgeMillis = nowEpochMillis - capturedAtEpochMillis
    return latitude.isFinite() && latitude in -90.0..90.0 &&
        longitude.isFinite() && longitude in -180.0..180.0 &&
        accuracyMeters.isFinite() && accuracyMeters > 0.0 &&
        accuracyMeters <= MAXIMUM_TASK_INITIAL_LOCATION_ACCURACY_METERS &&
        captureAgeMillis in 0..MAXIMUM_TASK_INITIAL_LOCATION_AGE_MILLIS
}
