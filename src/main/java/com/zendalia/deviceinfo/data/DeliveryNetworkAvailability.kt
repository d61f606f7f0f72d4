/*
 * Abstracts whether validated internet access is currently available.
 */
package com.zendalia.deviceinfo.data

interface DeliveryNetworkAvailability {
    fun hasValidatedInternet(): Boolean
}
