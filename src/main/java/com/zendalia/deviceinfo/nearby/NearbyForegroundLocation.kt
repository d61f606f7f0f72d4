/*
 * Streams GPS fixes on the main looper every 5 seconds, with no distance threshold, while started,
 * and passes each fix to NearbyLocation.publish. start does nothing when already started or not
 * allowed, a SecurityException undoes it through stop, and stop always removes updates.
 */
package com.zendalia.deviceinfo.nearby

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

class NearbyForegroundLocation(context: Context) : LocationListener {
    private val app = context.applicationContext
    private val manager = app.getSystemService(LocationManager::class.java)!!
    private var started = false

    fun start() {
        if (started || !NearbyLocation.allowed(app)) return
        try {
            manager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 5_000, 0f, this, Looper.getMainLooper()
            )
            started = true
        } catch (_: SecurityException) {
            stop()
        }
    }

    fun stop() {
        manager.removeUpdates(this)
        started = false
    }

    override fun onLocationChanged(location: Location) {
        NearbyLocation.publish(location)
    }
}
