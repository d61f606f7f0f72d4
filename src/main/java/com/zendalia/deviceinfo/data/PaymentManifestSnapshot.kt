/*
 * Holds one account and store's payment configuration, defaulting storageKey to the session scope
 * key at construction.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.StorePaymentConfigurationPayload

data class PaymentManifestSnapshot(
    val account: String,
    val store: String,
    val payload: StorePaymentConfigurationPayload?,
    val storageKey: String = SessionStorageScope.key,
)
