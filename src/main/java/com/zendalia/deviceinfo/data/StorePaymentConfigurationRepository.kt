/*
 * Loads and saves a store's payment configuration through the API client on the IO dispatcher.
 * Both paths pass the server response through mapConfiguration, which turns the payload into
 * StorePaymentConfigurationData and throws IllegalArgumentException from require when the payload
 * breaks a consistency rule. save sends the full method list with the expected version and a
 * request id. The id and the configuration it was made for are kept between calls, so retrying an
 * equal configuration sends the same id. Every save call on one instance shares these pending
 * fields.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.StorePaymentConfigurationPayload
import com.zendalia.deviceinfo.data.network.StorePaymentConfigurationRequest
import com.zendalia.deviceinfo.data.network.StorePaymentMethodPayload
import com.zendalia.deviceinfo.data.network.StorePaymentMethodRequestPayload
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StorePaymentConfigurationRepository(private val api: EggApiClient) {
    /**
     * Request id of the last save that has not succeeded; null when no save is pending.
     */
    private var pendingSaveRequestId: String? = null
    /**
     * Configuration the pending id belongs to, compared with equals on the next save.
     */
    private var pendingSaveConfiguration: StorePaymentConfigurationData? = null

    suspend fun load(): StorePaymentConfigurationData =
        withContext(Dispatchers.IO) { mapConfiguration(api.storePaymentMethods()) }

    suspend fun save(
        configuration: StorePaymentConfigurationData,
    ): StorePaymentConfigurationData = withContext(Dispatchers.IO) {
        // Retries of the same configuration reuse the request id so the server can deduplicate them.
        if (pendingSaveConfiguration != configuration) {
            pendingSaveRequestId = null
            pendingSaveConfiguration = configuration
        }
        // Example: the first save creates id A and fails with a non-ApiException; calling save
        // again with an equal configuration sends A again.
        val requestId = pendingSaveRequestId ?: UUID.randomUUID().toString().also {
            pendingSaveRequestId = it
        }
        try {
            // Methods with a blank key get a fresh random UUID on every attempt, so their keys
            // change between retries even when the request id is reused.
            val saved = mapConfiguration(
                api.replaceStorePaymentMethods(
                    StorePaymentConfigurationRequest(
                        clientRequestId = requestId,
                        expectedVersion = configuration.version,
                        methods = configuration.methods.map { method ->
                            StorePaymentMethodRequestPayload(
                                key = method.key.ifBlank { UUID.randomUUID().toString() },
                                type = method.type,
                                name = method.name,
                                enabled = method.enabled,
                                qrFileKey = method.qrFileKey,
                                paymentInformation = method.paymentInformation,
                            )
                        },
                    ),
                ),
            )
            // Success clears both fields, so the next save starts with a new id.
            pendingSaveRequestId = null
            pendingSaveConfiguration = null
            saved
        } catch (error: Exception) {
            // An ApiException drops the id so the next attempt gets a new one. Other exceptions
            // keep it for a retry of the same configuration, and the error is rethrown either way.
            if (error is ApiException) pendingSaveRequestId = null
            throw error
        }
    }

    fun mapConfiguration(
        remote: StorePaymentConfigurationPayload,
    ): StorePaymentConfigurationData {
        // Version 0 must mean unconfigured and any positive version configured. For example,
        // version 3 with configured false fails.
        require(remote.version >= 0 && remote.configured == (remote.version > 0))
        // Missing channels fall back to defaults, and a missing method order is derived from those
        // channels.
        val channels = remote.collectionChannels ?: defaultStoreCollectionChannels()
        require(validStoreCollectionChannels(channels))
        val methodOrder = remote.collectionMethodOrder ?: defaultCollectionMethodOrder(channels)
        require(validCollectionMethodOrder(methodOrder))
        // Any nonzero channel protocol version requires channels sent by the server, not the
        // defaults.
        require(
            remote.collectionChannelProtocolVersion == 0 ||
                remote.collectionChannels != null,
        )
        // From protocol 5 on, each scene must be keyed by exactly the five legacy keys plus every
        // CUSTOM_QR and TEXT method key. For example, one TEXT method means six keys per scene,
        // and a scene where only COMBINED is true is rejected.
        if (remote.collectionChannelProtocolVersion >= 5) {
            val legacyKeys = setOf("CASH", "WECHAT", "ALIPAY", "OTHER", "COMBINED")
            val customKeys = remote.methods
                .filter { it.type == "CUSTOM_QR" || it.type == "TEXT" }
                .map { it.key }
            val sceneMethodKeys = legacyKeys + customKeys
            // Each scene must list every method and enable at least one besides COMBINED.
            require(
                remote.collectionSceneSettings?.keys == setOf("STORE", "DELIVERY") &&
                    remote.collectionSceneSettings.values.all { scene ->
                        scene.keys == sceneMethodKeys &&
                            scene.isNotEmpty() &&
                            scene.any { (method, enabled) -> method != "COMBINED" && enabled }
                    },
            )
            // An absent delivery preference is accepted; a present one must pass valid().
            require(remote.personalDeliveryPreference?.valid() ?: true)
        }
        return StorePaymentConfigurationData(
            configured = remote.configured,
            version = remote.version,
            methods = remote.methods.map { method ->
                require(runCatching { UUID.fromString(method.key) }.isSuccess)
                // A single method with a non-UUID key, an unknown type or a blank name fails the
                // whole mapping.
                require(method.type in METHOD_TYPES && method.name.isNotBlank())
                // configuredEnabled, when present, overrides enabled.
                StorePaymentMethodData(
                    key = method.key,
                    type = method.type,
                    name = method.name,
                    enabled = method.configuredEnabled ?: method.enabled,
                    qrFileKey = method.qrFileKey,
                    qrPublicUrl = method.qrPublicUrl,
                    paymentInformation = method.paymentInformation,
                    qrObjectHash = method.qrObjectHash,
                    qrFileSize = method.qrFileSize,
                    qrMimeType = method.qrMimeType,
                    qrIntegrityAlgorithm = method.qrIntegrityAlgorithm,
                    available = method.available ?: when {
                        // Without a server-given availability, TEXT needs payment information and
                        // other types need a complete ACTIVE image QR record. For example, a QR
                        // with file size 0 is unavailable.
                        method.type == "TEXT" -> !method.paymentInformation.isNullOrBlank()
                        !method.qrFileKey.isNullOrBlank() &&
                        !method.qrPublicUrl.isNullOrBlank() &&
                        !method.qrObjectHash.isNullOrBlank() &&
                        method.qrFileSize > 0L &&
                        method.qrMimeType.startsWith("image/") &&
                        method.qrFileStatus == "ACTIVE" -> true
                        else -> false
                    },
                    unavailableReason = method.unavailableReason,
                    qrFileStatus = method.qrFileStatus,
                )
            },
            paymentQRProtocolVersion = remote.paymentQRProtocolVersion,
            collectionChannels = channels,
            collectionMethodOrder = methodOrder,
            collectionOptionOrder = mergeCollectionOptionOrder(
                order = remote.collectionOptionOrder ?: methodOrder,
                customKeys = remote.methods
                    .filter { it.type == "CUSTOM_QR" || it.type == "TEXT" }
                    .map { it.key },
            ),
            combinedCollectionEnabled = remote.combinedCollectionEnabled,
            collectionChannelProtocolVersion = remote.collectionChannelProtocolVersion,
            collectionSceneSettings = remote.collectionSceneSettings ?: emptyMap(),
            personalDeliveryPreference = remote.personalDeliveryPreference,
            storeCollectionOptionOrder = remote.storeCollectionOptionOrder ?: emptyList(),
        )
    }

    private companion object {
        /**
         * Method types accepted from the server; any other type makes mapConfiguration throw.
         */
        val METHOD_TYPES = setOf("WECHAT", "ALIPAY", "CUSTOM_QR", "TEXT")
    }
}
