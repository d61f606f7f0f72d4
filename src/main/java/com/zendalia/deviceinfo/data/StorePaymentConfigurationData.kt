/*
 * Describes a store's payment setup: whether it is configured, a version, the payment methods and
 * collection channel settings, with defaults for every field after the methods list.
 */
package com.zendalia.deviceinfo.data

/**
 * Defaults are evaluated in order, so the method order is derived from whichever channel list is
 * passed, and the option order copies the method order unless given.
 */
data class StorePaymentConfigurationData(
    val configured: Boolean,
    val version: Long,
    val methods: List<StorePaymentMethodData>,
    val paymentQRProtocolVersion: Int = 1,
    val collectionChannels: List<StoreCollectionChannel> = defaultStoreCollectionChannels(),
    val collectionMethodOrder: List<String> = defaultCollectionMethodOrder(collectionChannels),
    val collectionOptionOrder: List<String> = collectionMethodOrder,
    val combinedCollectionEnabled: Boolean = true,
    val collectionChannelProtocolVersion: Int = 0,
    val collectionSceneSettings: Map<String, Map<String, Boolean>> = emptyMap(),
    val personalDeliveryPreference: DeliveryCollectionPreference? = null,
    val storeCollectionOptionOrder: List<String> = emptyList()
)
