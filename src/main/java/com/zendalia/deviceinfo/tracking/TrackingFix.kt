/*
 * One GPS fix of a tracked task, with the distance in metres between two fixes.
 */
package com.zendalia.deviceinfo.tracking

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.Serializable

@Serializable
data class TrackingFix(
    val id: String = trackingId(),
    val capturedAt: String,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double,
    val speedMetersPerSecond: Double? = null,
) {
    // Haversine great-circle distance.
    fun distance(other: TrackingFix): Double {
        val a = Math.toRadians(latitude)
        val b = Math.toRadians(other.latitude)
        val value = sin((b - a) / 2).pow(2) + cos(a) * cos(b) * sin(Math.toRadians(other.longitude - longitude) / 2).pow(2)
        return 6_371_000.0 * 2 * atan2(sqrt(value.coerceIn(0.0, 1.0)), sqrt((1 - value).coerceIn(0.0, 1.0)))
    }
}
