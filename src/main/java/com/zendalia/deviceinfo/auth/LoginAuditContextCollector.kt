/*
 * Builds the client context sent with a login, combining device info, the platform security patch,
 * the installed version and build number, and a location payload from createLoginClientContext.
 * Location comes from an explanation dialog, then a system permission request, then a fresh cached
 * fix, and finally a single live fix bounded by a timeout. Every failure path yields a status
 * string instead of throwing. The activity must forward its permission callback to
 * onRequestPermissionsResult, or a collect waiting on the request never resumes. close cancels
 * that wait.
 */
@file:JvmName("LoginAuditContextCollectorKt")

package com.zendalia.deviceinfo.auth

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import com.zendalia.deviceinfo.DeviceInfo
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.collectInstalledSoftwareVersion
import com.zendalia.deviceinfo.data.network.LoginClientContextPayload
import com.zendalia.deviceinfo.data.network.LoginLocationPayload
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.MessageType
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import java.time.Instant
import java.util.Locale
import kotlin.coroutines.resume

internal class LoginAuditContextCollector(
    private val activity: Activity,
    private val deviceInfo: DeviceInfo
) {
    /**
     * Serializes collect so a second call waits rather than overwriting the shared
     * permissionContinuation and explanationDialog fields.
     */
    private val mutex = Mutex()
    /**
     * Set only after the user confirms the explanation dialog. It is resumed by
     * onRequestPermissionsResult or cancelled by close.
     */
    private var permissionContinuation: CancellableContinuation<LocationPermission>? = null
    private var explanationDialog: ActionMessageDialog? = null
    private var explanationContinuation: CancellableContinuation<LocationPermission>? = null

    /**
     * A denied permission maps to PERMISSION_DENIED without touching LocationManager. Granted
     * paths still return a payload with a status when no fix is obtained.
     */
    suspend fun collect(): LoginClientContextPayload = mutex.withLock {
        val location = when (val permission = resolveLocationPermission()) {
            LocationPermission.DENIED -> LoginLocationPayload(STATUS_PERMISSION_DENIED)
            LocationPermission.PRECISE,
            LocationPermission.APPROXIMATE -> collectLocation(permission)
        }
        val buildInfo = collectInstalledSoftwareVersion(activity)
        createLoginClientContext(
            deviceInfo = deviceInfo,
            securityPatch = Build.VERSION.SECURITY_PATCH,
            appVersionName = buildInfo.versionName,
            appVersionCode = buildInfo.buildNumber,
            location = location
        )
    }

    /**
     * Requests with other codes are ignored. The result is read from checkSelfPermission rather
     * than grant arrays, so whichever of fine or coarse the user granted decides the outcome. The
     * field is cleared before resuming, so a repeated callback cannot resume twice.
     */
    fun onRequestPermissionsResult(requestCode: Int) {
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            val continuation = permissionContinuation
            permissionContinuation = null
            if (continuation?.isActive == true) {
                continuation.resume(currentPermission())
            }
        }
    }

    /**
     * Cancelling the continuation runs its invokeOnCancellation cleanup and makes the suspended
     * collect throw CancellationException.
     */
    fun close() {
        explanationDialog?.dismiss()
        explanationDialog = null
        explanationContinuation?.cancel()
        explanationContinuation = null
        permissionContinuation?.cancel()
        permissionContinuation = null
    }

    /**
     * Returns at once if either location permission is already held. Otherwise it suspends until
     * the user skips, or until the system request reports back.
     */
    private suspend fun resolveLocationPermission(): LocationPermission {
        val permission = currentPermission()
        if (permission != LocationPermission.DENIED) return permission
        // Explain why location is needed before asking the system for the permission.
        return suspendCancellableCoroutine { continuation ->
            val dialog = ActionMessageDialog(activity)
            explanationDialog = dialog
            explanationContinuation = continuation
            dialog.showMessage(
                ActionMessageDialogConfig(
                    type = MessageType.TIP,
                    message = activity.getString(R.string.login_location_permission_message),
                    buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                    title = activity.getString(R.string.login_location_permission_title),
                    onConfirm = {
                        explanationDialog = null
                        if (continuation.isActive) {
                            // Stored only here so onRequestPermissionsResult can resume it. The
                            // skip path resumes directly with DENIED.
                            permissionContinuation = continuation
                            activity.requestPermissions(LOCATION_PERMISSIONS, LOCATION_PERMISSION_REQUEST_CODE)
                        }
                    },
                    onCancel = {
                        explanationDialog = null
                        if (continuation.isActive) continuation.resume(LocationPermission.DENIED)
                    },
                    confirmLabel = activity.getString(R.string.login_location_permission_continue),
                    cancelLabel = activity.getString(R.string.login_location_permission_skip)
                )
            )
            // Back dismisses the dialog without a button callback, so it counts as skip.
            dialog.setOnCancelListener {
                explanationDialog = null
                if (continuation.isActive) continuation.resume(LocationPermission.DENIED)
            }
            // Cancellation can arrive off the main thread, so cleanup is posted to the UI thread.
            // The identity checks avoid clearing fields that belong to a newer request.
            continuation.invokeOnCancellation {
                activity.runOnUiThread {
                    dialog.dismiss()
                    if (explanationDialog === dialog) explanationDialog = null
                    if (permissionContinuation === continuation) permissionContinuation = null
                }
            }
        }
    }

    /**
     * Fine is checked first, so PRECISE wins when both permissions are granted.
     */
    private fun currentPermission(): LocationPermission = when {
        activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED -> LocationPermission.PRECISE
        activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED -> LocationPermission.APPROXIMATE
        else -> LocationPermission.DENIED
    }

    @Suppress("MissingPermission")
    private suspend fun collectLocation(permission: LocationPermission): LoginLocationPayload {
        if (!hasAnyLocationPermission()) {
            return LoginLocationPayload(STATUS_PERMISSION_DENIED)
        }
        // The precision reported in the payload comes from this fresh check.
        val effectivePermission = currentPermission()
        val manager = activity.getSystemService(LocationManager::class.java)
            ?: return LoginLocationPayload(STATUS_UNAVAILABLE)
        val providers = enabledProviders(manager, effectivePermission)
        // Reached when no candidate provider is enabled, for example when location services are
        // switched off.
        if (providers.isEmpty()) return LoginLocationPayload(STATUS_SERVICE_DISABLED)

        // Prefer the most accurate recent cached fix before requesting a new one.
        val cachedLocations = providers.mapNotNull { provider ->
            runCatching { manager.getLastKnownLocation(provider) }.getOrNull()
        }
        // Only fixes passing isFreshLocation are kept, and the smallest accuracy radius wins:
        // cached fixes of 30 m and 12 m, both under five minutes old, give the 12 m one.
        val cachedLocation = cachedLocations
            .filter(::isFreshLocation)
            .minByOrNull { it.accuracy }
        if (cachedLocation != null) {
            return cachedLocation.capturedPayload(effectivePermission)
        }

        // Only the first enabled provider is asked, which is fused whenever it is enabled. After 5
        // s withTimeoutOrNull cancels the wait, which triggers the listener or signal cleanup and
        // yields TIMEOUT. A null fix yields UNAVAILABLE.
        val currentLocation = withTimeoutOrNull(LOCATION_TIMEOUT_MILLIS) {
            awaitCurrentLocation(manager, providers.first())
        }
            ?: return LoginLocationPayload(STATUS_TIMEOUT)
        val location = currentLocation.location
            ?: return LoginLocationPayload(STATUS_UNAVAILABLE)
        return location.capturedPayload(effectivePermission)
    }

    private fun hasAnyLocationPermission(): Boolean =
        activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun enabledProviders(
        manager: LocationManager,
        permission: LocationPermission
    ): List<String> {
        // GPS is offered only with precise permission.
        val candidates = if (permission == LocationPermission.PRECISE) {
            listOf(FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        } else {
            listOf(FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER)
        }
        // A provider whose isProviderEnabled call throws counts as disabled.
        return candidates.filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
    }

    /**
     * The age must lie within 0 to 300000 ms, so a fix timestamped one minute in the future (age
     * -60000) is rejected, as is one six minutes old. A missing or zero accuracy is also rejected.
     */
    private fun isFreshLocation(location: Location): Boolean {
        val age = System.currentTimeMillis() - location.time
        return age in 0..MAXIMUM_CACHED_LOCATION_AGE_MILLIS &&
            location.hasAccuracy() &&
            location.accuracy > 0f
    }

    private fun Location.capturedPayload(permission: LocationPermission): LoginLocationPayload {
        // Repeated here because live fixes never pass through isFreshLocation.
        if (!hasAccuracy() || accuracy <= 0f) {
            return LoginLocationPayload(STATUS_UNAVAILABLE)
        }
        return LoginLocationPayload(
            status = STATUS_CAPTURED,
            precision = if (permission == LocationPermission.PRECISE) {
                PRECISION_PRECISE
            } else {
                PRECISION_APPROXIMATE
            },
            latitude = latitude,
            longitude = longitude,
            horizontalAccuracyMeters = accuracy.toDouble(),
            provider = normalizedProvider(provider),
            capturedAt = Instant.ofEpochMilli(time.coerceAtLeast(1L)).toString()
        )
    }

    @Suppress("MissingPermission")
    private suspend fun awaitCurrentLocation(
        manager: LocationManager,
        provider: String
    ): CurrentLocationResult = suspendCancellableCoroutine { continuation ->
        if (!hasAnyLocationPermission()) {
            // Without permission the request is skipped, and the null fix becomes UNAVAILABLE in
            // collectLocation.
            continuation.resume(CurrentLocationResult(null))
            return@suspendCancellableCoroutine
        }
        // API 30 and later use getCurrentLocation with a CancellationSignal. Older releases use
        // requestSingleUpdate with a listener removed on the first fix or on cancellation. Both
        // deliver on the main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val cancellationSignal = CancellationSignal()
            manager.getCurrentLocation(provider, cancellationSignal, activity.mainExecutor) { location ->
                if (continuation.isActive) continuation.resume(CurrentLocationResult(location))
            }
            continuation.invokeOnCancellation { cancellationSignal.cancel() }
        } else {
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    // Unregisters after the first fix, so later updates are not delivered.
                    manager.removeUpdates(this)
                    if (continuation.isActive) {
                        continuation.resume(CurrentLocationResult(location))
                    }
                }
                // Provider and status events are ignored; only the first fix matters.
                override fun onProviderEnabled(provider: String) = Unit
                override fun onProviderDisabled(provider: String) = Unit
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
            }
            manager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
            continuation.invokeOnCancellation { manager.removeUpdates(listener) }
        }
    }

    /**
     * Lowercasing with Locale.ROOT keeps matching independent of the device language: "GPS" maps
     * to "GPS", and null or an unlisted name maps to "UNKNOWN".
     */
    private fun normalizedProvider(provider: String?): String = when (
        provider?.lowercase(Locale.ROOT)
    ) {
        FUSED_PROVIDER -> "FUSED"
        LocationManager.GPS_PROVIDER -> "GPS"
        LocationManager.NETWORK_PROVIDER -> "NETWORK"
        LocationManager.PASSIVE_PROVIDER -> "PASSIVE"
        else -> "UNKNOWN"
    }

    private enum class LocationPermission { PRECISE, APPROXIMATE, DENIED }

    /**
     * Wrapping the nullable fix keeps a delivered null fix apart from the null that
     * withTimeoutOrNull returns on timeout.
     */
    private data class CurrentLocationResult(val location: Location?)

    private companion object {
        /**
         * Matched in onRequestPermissionsResult to pick out this collector's request.
         */
        const val LOCATION_PERMISSION_REQUEST_CODE = 7301
        const val LOCATION_TIMEOUT_MILLIS = 5_000L
        const val MAXIMUM_CACHED_LOCATION_AGE_MILLIS = 5 * 60_000L
        const val FUSED_PROVIDER = "fused"
        const val STATUS_CAPTURED = "CAPTURED"
        const val STATUS_PERMISSION_DENIED = "PERMISSION_DENIED"
        const val STATUS_SERVICE_DISABLED = "SERVICE_DISABLED"
        const val STATUS_TIMEOUT = "TIMEOUT"
        const val STATUS_UNAVAILABLE = "UNAVAILABLE"
        const val PRECISION_PRECISE = "PRECISE"
        const val PRECISION_APPROXIMATE = "APPROXIMATE"
        /**
         * Both permissions are requested together, so the user may grant only approximate
         * location.
         */
        val LOCATION_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }
}

/*
 * Builds the login audit client context from device info, app version and location. Device strings
 * equal to the UNKNOWN_VALUE placeholder become null, so the payload carries no placeholder text.
 */
fun createLoginClientContext(
    deviceInfo: DeviceInfo,
    securityPatch: String?,
    appVersionName: String,
    appVersionCode: Long,
    location: LoginLocationPayload
): LoginClientContextPayload {
    // androidId, sdkVersion and the app version fields pass through unfiltered. The security patch
    // is trimmed first and kept only if it matches the pattern.
    return LoginClientContextPayload(
        androidId = deviceInfo.androidId,
        osVersion = deviceInfo.androidVersion.takeIf { it != UNKNOWN_VALUE },
        osApiLevel = deviceInfo.sdkVersion,
        osSecurityPatch = securityPatch?.trim()?.takeIf { SECURITY_PATCH_PATTERN.matches(it) },
        manufacturer = deviceInfo.manufacturer.takeIf { it != UNKNOWN_VALUE },
        model = deviceInfo.model.takeIf { it != UNKNOWN_VALUE },
        brand = deviceInfo.brand.takeIf { it != UNKNOWN_VALUE },
        device = deviceInfo.device.takeIf { it != UNKNOWN_VALUE },
        supportedAbis = deviceInfo.supportedAbis.takeIf { it != UNKNOWN_VALUE },
        appVersionName = appVersionName,
        appVersionCode = appVersionCode,
        location = location
    )
}

/**
 * Sentinel compared against DeviceInfo string fields; any field that matches it becomes null.
 */
private val UNKNOWN_VALUE = "未知"
/**
 * Anchored four-two-two digit pattern, so a one-digit month or any trailing text yields null.
 */
private val SECURITY_PATCH_PATTERN = Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}$")
