/*
 * Fetches task-start, delivery-completion and store payment-method data from the shop API, and
 * reconciles each payment configuration with the locally known manifest. Each call first takes a
 * snapshot from paymentManifestSync and sends the snapshot's version as
 * knownPaymentConfigurationVersion. It then checks the required JSON blocks and lets resolve merge
 * the server payload with the snapshot. Store payment-method reads are deduplicated through one
 * mutex-guarded in-flight Deferred.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.security.AccessTokenStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

open class PaymentReadClient(
    tokenStore: AccessTokenStore,
    client: OkHttpClient = createDefaultEggApiHttpClient(),
    baseUrl: String = ApiBaseUrl.value,
) : PaymentQrReadClient(tokenStore, client, baseUrl) {

    /**
     * SupervisorJob keeps one failed read from cancelling the scope, so later reads can still
     * launch; running here rather than in the caller's scope means a cancelled caller does not
     * cancel the shared request.
     */
    private val reads = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val flightLock = Mutex()
    // Payment-methods request currently in flight, keyed by account:store:known version.
    private var flight: Pair<String, Deferred<StorePaymentConfigurationPayload>>? = null

    suspend fun taskStartContext(taskType: String): TaskStartContextPayload {
        val snapshot = paymentManifestSync?.snapshot()
        val request = Request.Builder()
            .url(
                url("/api/v1/tasks/start-context").toHttpUrl().newBuilder()
                    .addQueryParameter("taskType", taskType)
                    .apply { snapshot?.payload?.let { addQueryParameter("knownPaymentConfigurationVersion", it.version.toString()) } }
                    .build(),
            )
            .get()
        val root = execute<JsonObject>(true, request)
        // Both blocks must be present before decoding; otherwise require throws
        // IllegalArgumentException.
        require(root.containsKey("recovery") && root.containsKey("business")) { "任务启动核验区块缺失" }
        val payload = json.decodeFromJsonElement<TaskStartContextPayload>(root)
        // A missing paymentConfiguration block passes; only a present but incomplete one is
        // rejected.
        validateManifestBlock(root["paymentConfiguration"] as? JsonObject)
        // If there is no sync, or resolve returns null, the server's configuration is kept
        // unchanged.
        return payload.copy(paymentConfiguration = paymentManifestSync?.resolve(payload.paymentConfiguration, payload.paymentConfigurationUnchanged, payload.paymentConfigurationVersion, snapshot, payload.userId, payload.storeId) ?: payload.paymentConfiguration)
    }

    suspend fun deliveryCompletionContext(taskKey: String): DeliveryCompletionContextPayload {
        val snapshot = paymentManifestSync?.snapshot()
        val request = Request.Builder()
            .url(
                url("/api/v1/store/customer-delivery-tasks/$taskKey/completion-context").toHttpUrl().newBuilder()
                    .apply { snapshot?.payload?.let { addQueryParameter("knownPaymentConfigurationVersion", it.version.toString()) } }
                    .build(),
            )
            .get()
        val root = execute<JsonObject>(true, request)
        validateManifestBlock(root["paymentConfiguration"] as? JsonObject)
        val payload = json.decodeFromJsonElement<DeliveryCompletionContextPayload>(root)
        return payload.copy(paymentConfiguration = paymentManifestSync?.resolve(payload.paymentConfiguration, payload.paymentConfigurationUnchanged, payload.paymentConfigurationVersion, snapshot, payload.userId, payload.storeId) ?: payload.paymentConfiguration)
    }

    suspend fun storePaymentMethods(): StorePaymentConfigurationPayload {
        val snapshot = paymentManifestSync?.snapshot()
        // For example, account "a", store "s" and version 7 give "a:s:7". With no snapshot, Kotlin
        // templates give "null:null:null".
        val identity = "${snapshot?.account}:${snapshot?.store}:${snapshot?.payload?.version}"
        // Concurrent callers with the same identity share one active request.
        val request = flightLock.withLock {
            // A finished flight, or one for another identity, is replaced. Holding the lock
            // ensures that racing callers launch only one request.
            flight?.takeIf { it.first == identity && it.second.isActive }?.second ?: reads.async {
                val urlBuilder = url("/api/v1/store/payment-methods").toHttpUrl().newBuilder()
                snapshot?.payload?.let { urlBuilder.addQueryParameter("knownPaymentConfigurationVersion", it.version.toString()) }
                val root = execute<JsonObject>(true, Request.Builder().url(urlBuilder.build()).get())
                val payload = json.decodeFromJsonElement<StorePaymentConfigurationPayload>(root)
                // An unchanged response carries no full manifest, so only a changed one is
                // checked; here the root itself is the manifest block.
                if (!payload.unchanged) validateManifestBlock(root)
                // When the response is unchanged, resolve gets a null payload and must supply the
                // cached one; if nothing results, the call fails and asks for a retry.
                paymentManifestSync?.resolve(payload.takeUnless { it.unchanged }, payload.unchanged, payload.version, snapshot)
                    ?: payload.takeUnless { it.unchanged } ?: throw IllegalArgumentException("收款配置缓存已失效，请重试")
            }.also { flight = identity to it }
        }
        // Awaiting outside the lock lets other callers join meanwhile; a failure reaches every
        // caller sharing the request.
        return request.await()
    }

    private fun validateManifestBlock(value: JsonObject?) {
        // Only the presence of the keys is checked, not their value types.
        if (value != null && !value.keys.containsAll(setOf("configured", "version", "methods"))) throw IllegalArgumentException("收款配置清单不完整")
    }
}
