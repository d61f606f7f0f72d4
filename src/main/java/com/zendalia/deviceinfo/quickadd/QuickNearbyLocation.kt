/*
 * One current GPS fix for the picker's nearby list. Without location permission or an enabled GPS
 * provider it returns null at once; otherwise it asks the provider for its current location,
 * retrying through captureCustomerLocation until a fix arrives or five seconds pass.
 */
package com.zendalia.deviceinfo.quickadd

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import com.zendalia.deviceinfo.captureCustomerLocation
import com.zendalia.deviceinfo.nearby.NearbyLocation
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun captureQuickNearbyLocation(context: Context): Location? {
    if (!NearbyLocation.allowed(context)) return null
    val manager = context.getSystemService(LocationManager::class.java) ?: return null
    return captureCustomerLocation {
        suspendCancellableCoroutine<Location?> { continuation ->
            val signal = CancellationSignal()
            continuation.invokeOnCancellation { signal.cancel() }
            try {
                manager.getCurrentLocation(LocationManager.GPS_PROVIDER, signal, context.mainExecutor) { location ->
                    if (continuation.isActive) continuation.resume(location)
                }
            } catch (_: SecurityException) {
                if (continuation.isActive) continuation.resume(null)
            }
        }
    }
}
