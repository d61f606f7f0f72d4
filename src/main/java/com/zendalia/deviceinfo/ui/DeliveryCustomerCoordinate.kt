/*
 * Holds a validated customer latitude and longitude and measures the distance from them to a
 * delivery completion location. Use from to build one from values that may be null, so invalid
 * input gives null instead of a coordinate.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.network.DeliveryCompletionLocation
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

data class DeliveryCustomerCoordinate(val latitude: Double, val longitude: Double) {
    // Haversine great-circle distance in metres.
    fun distanceTo(point: DeliveryCompletionLocation): Double {
        val earthRadius = 6_371_000.0
        val startLatitude = Math.toRadians(latitude)
        val endLatitude = Math.toRadians(point.latitude)
        val latitudeDelta = endLatitude - startLatitude
        val longitudeDelta = Math.toRadians(point.longitude - longitude)
        val value = sin(latitudeDelta / 2).pow(2) +
            cos(startLatitude) * cos(endLatitude) * sin(longitudeDelta / 2).pow(2)
        // Rounding can push value slightly outside 0..1, which would make sqrt return NaN;
        // clamping keeps the angle finite.
        val angle = 2 * atan2(sqrt(value.coerceIn(0.0, 1.0)), sqrt((1 - value).coerceIn(0.0, 1.0)))
        return earthRadius * angle
    }

    companion object {
        /**
         * The range checks include their ends, so 90.0 and -180.0 are accepted, while 90.5 or a
         * null value returns null.
         */
        fun from(latitude: Double?, longitude: Double?): DeliveryCustomerCoordinate? =
            if (latitude == null || longitude == null ||
                latitude !in -90.0..90.0 || longitude !in -180.0..180.0
            ) {
                null
            } else {
                DeliveryCustomerCoordinate(latitude, longitude)
            }
    }
}
