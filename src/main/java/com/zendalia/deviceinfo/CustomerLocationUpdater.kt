/*
 * Captures the device's current position and saves it as a customer's location, but only while a
 * location task is still required and the caller still wants the result. The update method moves
 * through four stages: CHECK_TASK, CAPTURE, PREPARE_SAVE and SAVE. Any failure is reported
 * together with the stage it happened in, and coroutine cancellation is always rethrown. The
 * locate method asks for permission if needed, picks the first enabled provider, waits for a
 * single fix, and rounds both coordinates to six decimal places.
 */
package com.zendalia.deviceinfo

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import com.zendalia.deviceinfo.data.CustomerRepository
import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.requireLocationTask
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * When captureLocation is non-null, update uses it instead of locate, so permission checks and
 * provider selection are skipped entirely.
 */
class CustomerLocationUpdater(
    private val context: Context,
    private val customerRepository: CustomerRepository,
    private val captureLocation: (suspend () -> CustomerLocationReadResult)? = null
) {
    suspend fun requireTask(
        customerType: String,
        expectedTaskKey: String? = null
    ): String = customerRepository.requireLocationTask(customerType, expectedTaskKey)

    suspend fun update(
        customerId: String,
        original: StoreCustomerDetail? = null,
        customerType: String,
        expectedTaskKey: String,
        isCurrent: () -> Boolean
    ): CustomerLocationUpdateResult {
        // Holds the last stage entered, so an error is reported with the stage it came from; for
        // example, an error thrown by customer() is reported as PREPARE_SAVE.
        var stage = CustomerLocationStage.CHECK_TASK
        try {
            // isCurrent is checked around each suspending step, and a false result becomes a
            // CancellationException that is rethrown rather than returned as a result.
            if (!isCurrent()) throw CancellationException()
            requireTask(customerType, expectedTaskKey)
            if (!isCurrent()) throw CancellationException()

            stage = CustomerLocationStage.CAPTURE
            val read = captureLocation?.invoke() ?: locate()
            // Any read other than Located returns early without saving; a capture error keeps
            // stage CAPTURE.
            val location = when (read) {
                is CustomerLocationReadResult.Located -> read
                CustomerLocationReadResult.PermissionRequested ->
                    return CustomerLocationUpdateResult.PermissionRequested
                CustomerLocationReadResult.ServiceDisabled ->
                    return CustomerLocationUpdateResult.ServiceDisabled
                CustomerLocationReadResult.LocationUnavailable ->
                    return CustomerLocationUpdateResult.LocationUnavailable
                is CustomerLocationReadResult.Failure ->
                    return CustomerLocationUpdateResult.Failure(read.error, stage)
            }

            stage = CustomerLocationStage.PREPARE_SAVE
            if (!isCurrent()) throw CancellationException()
            // A supplied original skips the fetch, but it is still checked: an id or type mismatch
            // makes require throw IllegalArgumentException, which is reported as Failure at
            // PREPARE_SAVE.
            val originalDetail = original ?: customerRepository.customer(customerId)
            require(
                originalDetail.summary.id == customerId &&
                    originalDetail.summary.customerType == customerType
            )
            // The task may have changed while the location was being captured.
            requireTask(customerType, expectedTaskKey)
            if (!isCurrent()) throw CancellationException()

            stage = CustomerLocationStage.SAVE
            return CustomerLocationUpdateResult.Saved(
                customerRepository.saveLocation(
                    originalDetail,
                    location.latitude,
                    location.longitude,
                    expectedTaskKey
                )
            )
        } catch (error: CancellationException) {
            // CancellationException is an Exception, so it must be caught first; otherwise
            // cancellation would be swallowed and returned as Failure.
            throw error
        } catch (error: ApiException) {
            // Caught before the general Exception branch, so API errors keep their own result
            // type.
            return CustomerLocationUpdateResult.ApiFailure(error, stage)
        } catch (error: Exception) {
            return CustomerLocationUpdateResult.Failure(error, stage)
        }
    }

    suspend fun locate(): CustomerLocationReadResult {
        val permitted = hasLocationPermission()
        // Permissions are requested only when the context is an Activity, and the call does not
        // wait for the answer; PermissionRequested is returned either way.
        if (!permitted) {
            (context as? Activity)?.requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ),
                LOCATION_PERMISSION_REQUEST
            )
            return CustomerLocationReadResult.PermissionRequested
        }

        // A missing LocationManager and having no enabled provider both map to ServiceDisabled.
        val locationManager = context.getSystemService(LocationManager::class.java)
            ?: return CustomerLocationReadResult.ServiceDisabled
        val provider = enabledProviders(locationManager).firstOrNull()
            ?: return CustomerLocationReadResult.ServiceDisabled

        return try {
            val location = captureCustomerLocation { awaitCurrentLocation(locationManager, provider) }
                ?: return CustomerLocationReadResult.LocationUnavailable
            // BigDecimal.valueOf uses the double's decimal string, so 51.50072951 is rounded
            // HALF_UP to 51.500730.
            CustomerLocationReadResult.Located(
                latitude = BigDecimal.valueOf(location.latitude)
                    .setScale(LOCATION_DECIMAL_SCALE, RoundingMode.HALF_UP),
                longitude = BigDecimal.valueOf(location.longitude)
                    .setScale(LOCATION_DECIMAL_SCALE, RoundingMode.HALF_UP)
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            CustomerLocationReadResult.Failure(error)
        }
    }

    private fun hasLocationPermission(): Boolean =
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Providers are tried in the order fused, GPS, network; a provider whose isProviderEnabled
     * call throws counts as disabled.
     */
    private fun enabledProviders(locationManager: LocationManager): List<String> =
        listOf(FUSED_LOCATION_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .distinct()
            .filter { provider ->
                runCatching { locationManager.isProviderEnabled(provider) }.getOrDefault(false)
            }

    private suspend fun awaitCurrentLocation(
        locationManager: LocationManager,
        provider: String
    ): Location? = suspendCancellableCoroutine { continuation ->
        if (!hasLocationPermission()) {
            continuation.resume(null)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val signal = CancellationSignal()
            runCatching {
                // The callback runs on the main executor and may deliver null; the isActive guard
                // avoids resuming after cancellation.
                locationManager.getCurrentLocation(provider, signal, context.mainExecutor) { location ->
                    if (continuation.isActive) continuation.resume(location)
                }
            }.onFailure {
                // If the call itself throws, the coroutine resumes with null instead of hanging.
                if (continuation.isActive) continuation.resume(null)
            }
            // Coroutine cancellation cancels the pending location request through the signal.
            continuation.invokeOnCancellation { signal.cancel() }
        } else {
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    // The listener removes itself on the first fix, so only one update is used.
                    locationManager.removeUpdates(this)
                    if (continuation.isActive) continuation.resume(location)
                }
                // Abstract before Android R, so they must be present for the platform to call.
                override fun onProviderEnabled(provider: String) = Unit
                override fun onProviderDisabled(provider: String) = Unit
                @Deprecated("Deprecated in Java")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
            }
            // The handler is registered before the request, so cancellation at any point after
            // this removes the listener.
            continuation.invokeOnCancellation { locationManager.removeUpdates(listener) }
            runCatching {
                locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
            }.onFailure {
                // On failure the listener is removed before resuming with null.
                locationManager.removeUpdates(listener)
                if (continuation.isActive) continuation.resume(null)
            }
        }
    }

    private companion object {
        /**
         * Identifies this request when the permission result is delivered back to the Activity.
         */
        const val LOCATION_PERMISSION_REQUEST = 2417
        /**
         * Six decimal places are kept for both latitude and longitude.
         */
        const val LOCATION_DECIMAL_SCALE = 6
        const val FUSED_LOCATION_PROVIDER = "fused"
    }
}
