/*
 * Access to device location: blocker gives a DeliveryLocationIssue or null, providers report last
 * known fixes, and subscribe registers listeners that unsubscribe removes.
 */
package com.zendalia.deviceinfo.data

import android.location.Location
import android.location.LocationListener
import com.zendalia.deviceinfo.data.network.DeliveryLocationIssue

interface CompletionLocationSource {
    fun blocker(): DeliveryLocationIssue?

    fun enabledProviders(): Set<String>

    fun lastKnown(provider: String): Location?

    fun subscribe(
        provider: String,
        listener: LocationListener,
    )

    fun unsubscribe(listener: LocationListener)
}
