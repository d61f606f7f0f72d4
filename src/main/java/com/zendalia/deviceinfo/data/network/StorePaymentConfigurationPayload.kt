/*
 * Holds a store's payment and collection settings as decoded from JSON by kotlinx.serialization,
 * where only configured and version must be present and every other field takes its default when
 * its key is absent.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.DeliveryCollectionPreference
import com.zendalia.deviceinfo.data.StoreCollectionChannel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The paymentQRProtocolVersion property maps to the key paymentQrProtocolVersion, so renaming the
 * property leaves the serialized form unchanged.
 */
@Serializable
data class StorePaymentConfigurationPayload(
    val configured: Boolean,
    val version: Long,
    val methods: List<StorePaymentMethodPayload> = emptyList(),
    val updatedAt: String? = null,
    @SerialName("paymentQrProtocolVersion")
    val paymentQRProtocolVersion: Int = 1,
    val unchanged: Boolean = false,
    val collectionMethodOrder: List<String>? = null,
    val collectionOptionOrder: List<String>? = null,
    val combinedCollectionEnabled: Boolean = true,
    val collectionChannelProtocolVersion: Int = 0,
    val collectionChannels: List<StoreCollectionChannel>? = null,
    val personalDeliveryPreference: DeliveryCollectionPreference? = null,
    val collectionSceneSettings: Map<String, Map<String, Boolean>>? = null,
    val storeCollectionOptionOrder: List<String>? = null
)
