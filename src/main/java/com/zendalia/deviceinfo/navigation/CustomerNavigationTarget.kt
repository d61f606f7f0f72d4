/*
 * A navigation destination; isValid accepts latitude within ±90 and longitude within ±180, bounds
 * included.
 *
 * Builds a deep-link or web URI that opens a chosen map provider with driving directions to a
 * customer's coordinates, and rejects an invalid target first. Most provider URIs are assembled by
 * navigationUri from ordered key-value pairs, and each value passes through
 * encodeNavigationParameter. The GOOGLE and GENERIC forms are concatenated directly and encode
 * only their query part. The TENCENT and WEB branches first shift the coordinates with
 * wgs84ToGcj02, while the others send the target's own decimal text.
 */
package com.zendalia.deviceinfo.navigation

import java.math.BigDecimal
import java.net.URLEncoder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

data class CustomerNavigationTarget(
    val name: String,
    val latitude: BigDecimal,
    val longitude: BigDecimal,
) { val isValid: Boolean get() = latitude.abs() <= BigDecimal(90) && longitude.abs() <= BigDecimal(180) }

internal fun customerNavigationUri(
    provider: CustomerMapProvider,
    target: CustomerNavigationTarget,
    sourceName: String
): String {
    // An invalid target throws IllegalArgumentException here, so no URI is ever built for it.
    require(target.isValid) { "导航坐标超出范围" }
    // Plain decimal text avoids exponent notation, so a value like 1E-7 is written as 0.0000001 in
    // the URI.
    val lat = target.latitude.toPlainString()
    val lon = target.longitude.toPlainString()
    return when (provider) {
        CustomerMapProvider.AMAP -> navigationUri(
            "amapuri://route/plan/",
            linkedMapOf(
                "sourceApplication" to sourceName,
                "dlat" to lat,
                "dlon" to lon,
                "dname" to target.name,
                "dev" to "1",
                "t" to "0"
            )
        )

        CustomerMapProvider.BAIDU -> navigationUri(
            "baidumap://map/direction",
            linkedMapOf(
                "destination" to "latlng:$lat,$lon|name:${target.name}",
                "mode" to "driving",
                "coord_type" to "wgs84",
                "src" to "andr.zendalia.deviceinfo"
            )
        )

        CustomerMapProvider.TENCENT -> {
            // Only this branch and WEB convert coordinates, and the converted doubles are written
            // with Kotlin's default Double formatting rather than as plain strings.
            val (gcjLat, gcjLon) = wgs84ToGcj02(
                target.latitude.toDouble(),
                target.longitude.toDouble()
            )
            navigationUri(
                "qqmap://map/routeplan",
                linkedMapOf(
                    "type" to "drive",
                    "to" to target.name,
                    "tocoord" to "$gcjLat,$gcjLon",
                    "referer" to sourceName
                )
            )
        }

        // Only the coordinate pair is encoded, so 30.5,120.1 becomes 30.5%2C120.1 while the scheme
        // and the mode parameter stay literal.
        CustomerMapProvider.GOOGLE ->
            "google.navigation:q=${encodeNavigationParameter("$lat,$lon")}&mode=d"

        CustomerMapProvider.GENERIC ->
            "geo:$lat,$lon?q=${encodeNavigationParameter("$lat,$lon(${target.name})")}"

        CustomerMapProvider.WEB -> {
            val (gcjLat, gcjLon) = wgs84ToGcj02(
                target.latitude.toDouble(),
                target.longitude.toDouble()
            )
            navigationUri(
                "https://uri.amap.com/navigation",
                linkedMapOf(
                    "to" to "$gcjLon,$gcjLat,${target.name}",
                    "mode" to "car",
                    "policy" to "1",
                    "src" to sourceName,
                    "callnative" to "0"
                )
            )
        }
    }
}

/**
 * URLEncoder uses form encoding and turns spaces into '+'. A literal '+' is already escaped to
 * %2B, so the replace only rewrites spaces: "A B" becomes "A%20B".
 */
private fun encodeNavigationParameter(value: String): String =
    URLEncoder.encode(value, "UTF-8").replace("+", "%20")

/**
 * Keys are written as given and only values are encoded. Callers pass linkedMapOf, so parameters
 * appear in the listed order, e.g. {t=0, d=A B} gives base?t=0&d=A%20B.
 */
private fun navigationUri(base: String, parameters: Map<String, String>): String =
    base + "?" + parameters.entries.joinToString("&") { (key, value) ->
        "$key=${encodeNavigationParameter(value)}"
    }

/**
 * Converts WGS84 coordinates to the GCJ-02 datum used by maps in China.
 * Coordinates outside the China bounding box are returned unchanged.
 */
fun wgs84ToGcj02(latitude: Double, longitude: Double): Pair<Double, Double> {
    if (longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271) {
        return latitude to longitude
    }
    // The transform builds two offsets from a polynomial in the distance to the point (35, 105)
    // and adds sine harmonics. It then scales the offsets into degrees using latitude-dependent
    // factors.
    val a = 6_378_245.0
    val ee = 0.00669342162296594323
    var transformedLatitude =
        -100.0 + 2.0 * (longitude - 105.0) + 3.0 * (latitude - 35.0) +
            0.2 * (latitude - 35.0) * (latitude - 35.0) +
            0.1 * (longitude - 105.0) * (latitude - 35.0) +
            0.2 * sqrt(abs(longitude - 105.0))
    var transformedLongitude =
        300.0 + (longitude - 105.0) + 2.0 * (latitude - 35.0) +
            0.1 * (longitude - 105.0) * (longitude - 105.0) +
            0.1 * (longitude - 105.0) * (latitude - 35.0) +
            0.1 * sqrt(abs(longitude - 105.0))
    // Both offsets accumulate in the captured vars, so this runs once, after the polynomial terms
    // and before the scaling below. It takes the shifted latitude and longitude, not the raw
    // values.
    fun withHarmonics(currentLatitude: Double, currentLongitude: Double) {
        transformedLatitude += (20.0 * sin(6.0 * currentLongitude * PI) +
            20.0 * sin(2.0 * currentLongitude * PI)) * 2.0 / 3.0 +
            (20.0 * sin(currentLatitude * PI) + 40.0 * sin(currentLatitude / 3.0 * PI)) * 2.0 / 3.0 +
            (160.0 * sin(currentLatitude / 12.0 * PI) + 320.0 * sin(currentLatitude / 30.0 * PI)) * 2.0 / 3.0
        transformedLongitude += (20.0 * sin(6.0 * currentLongitude * PI) +
            20.0 * sin(2.0 * currentLongitude * PI)) * 2.0 / 3.0 +
            (20.0 * sin(currentLongitude * PI) +
            40.0 * sin(currentLongitude / 3.0 * PI)) * 2.0 / 3.0 +
            (150.0 * sin(currentLongitude / 12.0 * PI) + 300.0 * sin(currentLongitude / 30.0 * PI)) * 2.0 / 3.0
    }
    withHarmonics(latitude - 35.0, longitude - 105.0)
    // The latitude offset is divided by a factor that changes with latitude through correction,
    // and the longitude offset also by cos(latitude), so a fixed offset yields more degrees of
    // longitude farther from the equator.
    val latitudeRadians = latitude / 180.0 * PI
    val correction = 1.0 - ee * sin(latitudeRadians) * sin(latitudeRadians)
    transformedLatitude = transformedLatitude * 180.0 /
        ((a * (1.0 - ee)) / (correction * sqrt(correction)) * PI)
    transformedLongitude = transformedLongitude * 180.0 /
        (a / sqrt(correction) * cos(latitudeRadians) * PI)
    // The scaled offsets are added to the input, so the result is the input shifted slightly,
    // still ordered latitude to longitude.
    return latitude + transformedLatitude to longitude + transformedLongitude
}
