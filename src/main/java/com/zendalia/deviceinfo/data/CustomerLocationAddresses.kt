/*
 * Turns a customer's coordinates into a readable address with the platform geocoder and keeps each
 * answer in private preferences under the cache key the caller supplies (environment, account,
 * store and storage key), so a repeated lookup in the same scope needs no geocoder. Without a
 * scope, a geocoder or an answer, the lookup gives null and the caller keeps the location without
 * an address.
 */
package com.zendalia.deviceinfo.data

import android.content.Context
import android.location.Geocoder
import com.zendalia.deviceinfo.data.network.CustomerLocationAddressPayload
import com.zendalia.deviceinfo.data.network.StoreCustomerLocationPayload
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CustomerLocationAddresses(
    context: Context,
    private val cacheScope: suspend () -> String?,
) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences("customer_location_addresses", Context.MODE_PRIVATE)

    suspend fun lookup(payload: StoreCustomerLocationPayload): CustomerLocationAddressPayload? {
        val scope = cacheScope() ?: return null
        val latitude = payload.latitude.toDoubleOrNull() ?: return null
        val longitude = payload.longitude.toDoubleOrNull() ?: return null
        val key = "$scope|${payload.latitude},${payload.longitude}"
        val address = preferences.getString(key, null) ?: withContext(Dispatchers.IO) {
            if (!Geocoder.isPresent()) return@withContext null
            @Suppress("DEPRECATION")
            runCatching { Geocoder(appContext, Locale.CHINA).getFromLocation(latitude, longitude, 1) }
                .getOrNull()
                ?.firstOrNull()
                ?.getAddressLine(0)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
        }?.also { preferences.edit().putString(key, it).apply() } ?: return null
        return CustomerLocationAddressPayload(payload.latitude, payload.longitude, address)
    }
}
