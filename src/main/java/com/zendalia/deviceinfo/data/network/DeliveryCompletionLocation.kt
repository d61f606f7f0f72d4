/*
 * A device fix attached to a delivery or purchase write; usable while finite, accurate and recent.
 */
package com.zendalia.deviceinfo.data.network

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class DeliveryCompletionLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double,
    val capturedAt: String
) {
    // Not older than maxAgeSeconds and not from the future.
    fun usable(now: Instant = Instant.now(), maxAgeSeconds: Long = 120L): Boolean =
        usable(maxAgeSeconds * 1000L, now)

    fun usable(maxAgeMillis: Long?, now: Instant = Instant.now()): Boolean {
        if (!latitude.isFinite() || latitude !in -90.0..90.0) return false
        if (!longitude.isFinite() || longitude !in -180.0..180.0) return false
        if (!accuracyMeters.isFinite() || accuracyMeters <= 0.0) return false
        val captured = runCatching { Instant.parse(capturedAt).toEpochMilli() }.getOrNull() ?: return false
        val age = now.toEpochMilli() - captured
        return age >= 0L && (maxAgeMillis == null || age <= maxAgeMillis)
    }
}
