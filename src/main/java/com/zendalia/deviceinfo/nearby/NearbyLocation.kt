/*
 * Converts platform location fixes into NearbySample values and delivers each one to every
 * registered observer, and tells callers whether GPS fixes can be obtained.
 */
package com.zendalia.deviceinfo.nearby

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat

/** Fans location samples out to registered observers and checks whether GPS can be used. */
object NearbyLocation {
    /**
     * Insertion-ordered set, so observers run in registration order and the same lambda instance
     * added twice is called only once.
     */
    val observers = linkedSetOf<(NearbySample) -> Unit>()

    fun publish(location: Location) {
        val sample = NearbySample(
            location.latitude,
            location.longitude,
            location.accuracy.toDouble(),
            location.time,
        )
        // Iterate over a copy so observers may unregister while being notified.
        observers.toList().forEach { it(sample) }
    }

    /**
     * Returns true only when fine-location permission is granted and the GPS provider is enabled;
     * a null LocationManager gives false.
     */
    fun allowed(context: Context): Boolean {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val manager = context.getSystemService(LocationManager::class.java)
            if (manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return true
        }
        return false
    }
}
