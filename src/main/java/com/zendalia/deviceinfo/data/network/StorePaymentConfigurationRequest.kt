/*
 * Holds the serializable body of a store payment configuration request: a client request id, an
 * expected version, payment method payloads and optional collection settings.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.StoreCollectionChannel
import kotlinx.serialization.Serializable

/**
 * The collection fields default to null, so callers can leave them out, and decoding accepts input
 * that lacks them.
 */
@Serializable
data class StorePaymentConfigurationRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val methods: List<StorePaymentMethodRequestPayload>,
    val combinedCollectionEnabled: Boolean? = null,
    val collectionMethodOrder: List<String>? = null,
    val collectionOptionOrder: List<String>? = null,
    val collectionChannels: List<StoreCollectionChannel>? = null,
    val collectionSceneSettings: Map<String, Map<String, Boolean>>? = null,
    val storeCollectionOptionOrder: List<String>? = null,
)
