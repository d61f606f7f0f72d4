/*
 * Supplies a device location as JSON evidence for purchase operations, keeping the best recent fix
 * in a shared AtomicReference. prefetch seeds that cache from the last known locations. On Android
 * 11 and later it also asks each provider for a fresh fix, which arrives later on the main
 * executor. evidence then picks the most accurate usable fix among the cache and the current last
 * known locations. It reports UNAVAILABLE when fine-location permission, location services or a
 * usable fix is lacking.
 */
package com.zendalia.deviceinfo.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal

import androidx.core.content.ContextCompat

import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class PurchaseOperationLocationProvider(context: Context) {
    private companion object {
        /**
         * A fix is usable only within 100 m accuracy, up to two minutes old, and at most five
         * seconds ahead of the clock.
         */
        const val MAXIMUM_ACCURACY_METERS = 100f
        const val MAXIMUM_AGE_MILLIS = 2 * 60 * 1_000L
        const val MAXIMUM_FUTURE_SKEW_MILLIS = 5_000L
    }

    private val app = context.applicationContext
    private val manager = app.getSystemService(LocationManager::class.java)!!
    /**
     * Written both from location callbacks on the main executor and by evidence, so it is held
     * atomically.
     */
    private val latest = AtomicReference<Location?>(null)

    fun prefetch() {
        if (!hasPermission() || !isLocationEnabled()) return
        val providers = enabledProviders()
        providers
            .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .filter(::isUsable)
            .minByOrNull { it.accuracy }
            ?.let { latest.set(it) }
        // getCurrentLocation exists only from API 30, so older devices rely on last known
        // locations alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        providers.forEach { provider ->
            runCatching {
                manager.getCurrentLocation(provider, CancellationSignal(), app.mainExecutor) { location ->
                    if (location != null && isUsable(location)) latest.set(location)
                }
            }
        }
    }

    fun evidence(now: Long = System.currentTimeMillis()): JsonObject {
        if (!hasPermission() || !isLocationEnabled()) return buildJsonObject { put("status", "UNAVAILABLE") }
        // The cached fix is checked again against now because it may have aged past two minutes
        // since it was stored.
        val location = (listOfNotNull(latest.get()) + enabledProviders()
            .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() })
            .filter { isUsable(it, now) }
            .minByOrNull { it.accuracy }
        if (location == null) return buildJsonObject { put("status", "UNAVAILABLE") }
        // The chosen fix is written back so later calls start from it.
        latest.set(location)
        return buildJsonObject {
            put("status", "CAPTURED")
            // A new random sampleId is made on every call, even when the same fix is reported
            // again.
            put("sampleId", UUID.randomUUID().toString())
            // capturedAt is the fix's own time, not the time evidence was built.
            put("capturedAt", Instant.ofEpochMilli(location.time).toString())
            put("latitude", location.latitude)
            put("longitude", location.longitude)
            put("accuracyMeters", location.accuracy.toDouble())
        }
    }

    private fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun isLocationEnabled(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) manager.isLocationEnabled
        else enabledProviders().isNotEmpty()

    private fun enabledProviders(): List<String> = listOf(
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER,
    ).filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }

    /**
     * With now = 1,000,000 ms, a fix is accepted only if its time lies between 880,000 and
     * 1,005,000, and its accuracy is above 0 and at most 100 m.
     */
    private fun isUsable(location: Location, now: Long = System.currentTimeMillis()): Boolean =
        location.latitude in -90.0..90.0 &&
            location.longitude in -180.0..180.0 &&
            location.accuracy > 0f &&
            location.accuracy <= MAXIMUM_ACCURACY_METERS &&
            location.time in (now - MAXIMUM_AGE_MILLIS)..(now + MAXIMUM_FUTURE_SKEW_MILLIS)
}
