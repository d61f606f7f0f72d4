/*
 * Builds and checks the location payload sent with a registration: registrationLocation validates
 * a raw fix and marks it CAPTURED, registrationLocationSnapshot rechecks the timestamp of a stored
 * payload, and resolveRegistrationAddress asks a caller-supplied lookup for an address. Any failed
 * check returns null, the unchanged payload or an UNAVAILABLE payload rather than throwing, so
 * callers always get something they can send. RegistrationLocationCollector gathers such a fix
 * while the store setup form is shown and the activity is started.
 */
package com.zendalia.deviceinfo.auth

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import com.zendalia.deviceinfo.appContainer
import com.zendalia.deviceinfo.data.network.CustomerLocationAddressPayload
import com.zendalia.deviceinfo.data.network.StoreApplicationLocationPayload
import com.zendalia.deviceinfo.data.network.StoreCustomerLocationPayload
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

fun registrationLocation(
    latitude: Double,
    longitude: Double,
    accuracy: Double,
    capturedAt: Long,
    precision: String,
    provider: String,
    now: Long,
): StoreApplicationLocationPayload? {
    if (!latitude.isFinite() || latitude !in -90.0..90.0) return null
    if (!longitude.isFinite() || longitude !in -180.0..180.0) return null
    if (!accuracy.isFinite() || accuracy <= 0.0 || accuracy > 10_000_000.0) return null
    // A fix older than two minutes, or one from the future, is not used.
    val age = now - capturedAt
    // Both bounds are inclusive: with now 1_000_000, capturedAt 880_000 (age 120_000) is kept,
    // 879_999 is dropped, and 1_000_001 (age -1) is dropped.
    if (age !in 0L..120_000L) return null

    return StoreApplicationLocationPayload(
        status = "CAPTURED",
        precision = precision,
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracy,
        provider = provider,
        capturedAt = Instant.ofEpochMilli(capturedAt).toString(),
    )
}

fun registrationLocationSnapshot(
    value: StoreApplicationLocationPayload,
    now: Long,
): StoreApplicationLocationPayload {
    // Only CAPTURED payloads are rechecked, and unlike registrationLocation there is no age limit
    // here, only a future-time check.
    if (value.status != "CAPTURED") return value

    // An unparseable capturedAt becomes null, which turns the payload into UNAVAILABLE.
    val capturedAt = runCatching {
        Instant.parse(value.capturedAt).toEpochMilli()
    }.getOrNull()

    return if (capturedAt == null || capturedAt > now) {
        StoreApplicationLocationPayload(status = "UNAVAILABLE")
    } else {
        value
    }
}

suspend fun resolveRegistrationAddress(
    value: StoreApplicationLocationPayload,
    lookup: suspend (StoreCustomerLocationPayload) -> CustomerLocationAddressPayload?,
): StoreApplicationLocationPayload {
    if (value.status !="CAPTURED" || value.latitude == null || value.longitude == null) {
        return value
    }

    val result = try {
        lookup(
            StoreCustomerLocationPayload(
                latitude = value.latitude.toString(),
                longitude = value.longitude.toString(),
            ),
        )
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so the generic catch below does not turn it into a quiet
        // fallback to the original payload.
        throw exception
    } catch (_: Exception) {
        return value
    }

    return try {
        // Throws if the coroutine was cancelled while the lookup ran, so no address is applied
        // after cancellation.
        currentCoroutineContext().ensureActive()

        val address = result?.address?.trim().orEmpty()
        val resultLatitude = result?.latitude?.toDoubleOrNull()
        val resultLongitude = result?.longitude?.toDoubleOrNull()

        // The address is only accepted when the lookup answers for the same coordinates.
        val sameCoordinates = resultLatitude == value.latitude &&
            resultLongitude == value.longitude

        // Code points are counted, so a character outside the Basic Multilingual Plane counts once
        // toward the 160 limit, and any control character such as a newline rejects the address.
        if (!sameCoordinates || address.isBlank() || address.codePointCount(0, address.length) > 160 ||
            address.any { character -> character.isISOControl() }
        ) {
            value
        } else {
            value.copy(address = address)
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Exception) {
        value
    }
}

/**
 * Listens for fixes only while the store setup form is active and the activity is started, asking
 * once for the location permission when it is missing. The best fix that passes
 * registrationLocation is kept, its address is looked up in the background, and snapshot hands it
 * to the store application, or a status saying why there is none.
 */
class RegistrationLocationCollector(private val activity: Activity) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val manager = activity.getSystemService(LocationManager::class.java)
    private var active = false
    private var started = false
    private var listening = false
    private var permissionRequested = false
    private var captured: StoreApplicationLocationPayload? = null
    private var addressJob: Job? = null
    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = accept(location)
        override fun onProviderEnabled(provider: String) = Unit
        override fun onProviderDisabled(provider: String) = Unit
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    }

    fun setActive(active: Boolean) {
        this.active = active
        update()
    }

    fun resume() {
        started = true
        update()
    }

    fun pause() {
        started = false
        update()
    }

    fun onPermissionResult(requestCode: Int) {
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) update()
    }

    fun snapshot(): StoreApplicationLocationPayload? {
        captured?.let { return registrationLocationSnapshot(it, System.currentTimeMillis()) }
        val status = when {
            !hasPermission() -> "PERMISSION_DENIED"
            enabledProviders().isEmpty() -> "SERVICE_DISABLED"
            else -> "UNAVAILABLE"
        }
        return StoreApplicationLocationPayload(status = status)
    }

    @Suppress("MissingPermission")
    private fun update() {
        val wanted = active && started
        if (!wanted) {
            if (listening) manager?.removeUpdates(listener)
            listening = false
            return
        }
        val manager = manager
        if (listening || manager == null) return
        if (!hasPermission()) {
            // Asked once per screen; a refusal leaves the application without a fix.
            if (!permissionRequested) {
                permissionRequested = true
                activity.requestPermissions(LOCATION_PERMISSIONS, LOCATION_PERMISSION_REQUEST_CODE)
            }
            return
        }
        val providers = enabledProviders()
        providers.forEach { provider ->
            runCatching { manager.getLastKnownLocation(provider) }.getOrNull()?.let(::accept)
            runCatching {
                manager.requestLocationUpdates(provider, UPDATE_INTERVAL_MILLIS, 0f, listener, Looper.getMainLooper())
            }
        }
        listening = providers.isNotEmpty()
    }

    private fun accept(location: Location) {
        if (!location.hasAccuracy()) return
        val payload = registrationLocation(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = location.accuracy.toDouble(),
            capturedAt = location.time,
            precision = if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) "PRECISE" else "APPROXIMATE",
            provider = location.provider?.uppercase(Locale.ROOT) ?: "UNKNOWN",
            now = System.currentTimeMillis(),
        ) ?: return
        // A less accurate fix replaces the kept one only once that one is older than the fix age
        // registrationLocation accepts.
        val current = captured
        if (current != null && (payload.accuracyMeters ?: 0.0) > (current.accuracyMeters ?: 0.0) &&
            location.time - Instant.parse(current.capturedAt).toEpochMilli() <= MAXIMUM_FIX_AGE_MILLIS
        ) return
        captured = payload
        addressJob?.cancel()
        addressJob = scope.launch {
            val resolved = resolveRegistrationAddress(payload) {
                activity.appContainer().customerLocationAddresses.lookup(it)
            }
            if (captured === payload) captured = resolved
        }
    }

    private fun enabledProviders(): List<String> {
        val manager = manager ?: return emptyList()
        val candidates = if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        } else {
            listOf(LocationManager.NETWORK_PROVIDER)
        }
        return candidates.filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
    }

    private fun hasPermission(): Boolean = LOCATION_PERMISSIONS.any(::hasPermission)

    private fun hasPermission(permission: String): Boolean =
        activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private companion object {
        const val LOCATION_PERMISSION_REQUEST_CODE = 7302
        const val UPDATE_INTERVAL_MILLIS = 5_000L
        const val MAXIMUM_FIX_AGE_MILLIS = 120_000L
        val LOCATION_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
    }
}
