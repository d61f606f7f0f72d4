/*
 * Reports whether the active network is both internet-capable and validated, using the platform
 * ConnectivityManager.
 */
package com.zendalia.deviceinfo.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

internal class AndroidDeliveryNetworkAvailability(context: Context) : DeliveryNetworkAvailability {
    private val manager = context.applicationContext.getSystemService(ConnectivityManager::class.java)!!

    override fun hasValidatedInternet(): Boolean {
        val activeNetwork = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(activeNetwork) ?: return false
        // Both flags are required, since a network can claim internet capability before the system
        // confirms it works. There is no internet when no network is active or it has no
        // capabilities.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
