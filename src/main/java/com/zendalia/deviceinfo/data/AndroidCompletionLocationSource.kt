/*
 * Adapts the platform LocationManager to CompletionLocationSource. It reports what blocks location
 * use, lists which of the GPS and network providers are on, subscribes and unsubscribes listeners,
 * and reads last known fixes. Both the permission checks and the manager use the application
 * context.
 */
package com.zendalia.deviceinfo.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.zendalia.deviceinfo.data.network.DeliveryLocationIssue

internal class AndroidCompletionLocationSource(context: Context) : CompletionLocationSource {
    private val app = context.applicationContext
    private val manager = app.getSystemService(LocationManager::class.java)!!

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(app, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Location permission counts as granted when either fine or coarse is held, but precise needs
     * fine. A coarse-only grant is therefore granted yet imprecise.
     */
    override fun blocker() = DeliveryLocationIssue.blocker(
        enabled = LocationManagerCompat.isLocationEnabled(manager),
        hasPermission = granted(
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) || granted(Manifest.permission.ACCESS_COARSE_LOCATION),
        precise = granted(Manifest.permission.ACCESS_FINE_LOCATION),
    )

    /**
     * A provider whose query throws is treated as disabled, so one failing provider doesn't fail
     * the whole call.
     */
    override fun enabledProviders() = listOf(
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER,
    ).filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
        .toSet()

    /**
     * Updates are requested every 3 seconds with no minimum distance and delivered on the main
     * looper, so the listener runs on the main thread.
     */
    override fun subscribe(provider: String, listener: LocationListener) {
        manager.requestLocationUpdates(
            provider,
            3_000L,
            0f,
            listener,
            Looper.getMainLooper(),
        )
    }

    override fun unsubscribe(listener: LocationListener) {
        manager.removeUpdates(listener)
    }

    override fun lastKnown(provider: String) = manager.getLastKnownLocation(provider)
}
