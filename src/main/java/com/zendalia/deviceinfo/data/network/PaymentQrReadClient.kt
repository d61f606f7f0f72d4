package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.data.PaymentManifestSync
import com.zendalia.deviceinfo.data.security.AccessTokenStore
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads payment QR data for customer deliveries and pending collections, reusing the
 * last accepted QR per account, store and source.
 */
open class PaymentQrReadClient(
    tokenStore: AccessTokenStore,
    client: OkHttpClient = createDefaultEggApiHttpClient(),
    baseUrl: String = ApiBaseUrl.value,
) : CustomerActionReadClient(tokenStore, client, baseUrl) {
    /**
     * Optional source of account and store snapshots; while it is null, both reads skip the cached
     * QR baseline and the check that the account and store did not change during the read.
     */
    var paymentManifestSync: PaymentManifestSync? = null

    /**
     * Maps a key "account:store:kind:sourceKey" to the result version and the QR context last
     * accepted for it, for example "7:3:delivery:T1" to (5, qr); resolveProof writes and removes
     * entries, and the two read methods look them up to build their known-QR query parameters.
     */
    private val proofs = ConcurrentHashMap<String, Pair<Long, PaymentQrContext>>()

    /**
     * Reads one delivery task; with includePaymentQr it also asks for the payment QR and sends the
     * cached baseline, so the server can answer that the QR is unchanged instead of sending it
     * again.
     */
    suspend fun deliveryHomeDetail(
        taskKey: String,
        includePaymentQr: Boolean = false,
    ): CustomerDeliveryWorkItemPayload {
        // Taken before the request so the account and store the proof key uses can be compared
        // with a second snapshot after the response.
        val startManifest = paymentManifestSync?.snapshot()
        val proofKey = "${startManifest?.account}:${startManifest?.store}:delivery:$taskKey"
        // A cached proof is only offered when a snapshot exists and the QR was asked for;
        // otherwise the server gets no baseline and an unchanged answer will fail in resolveProof.
        val knownProof = if (startManifest != null && includePaymentQr) {
            proofs[proofKey]
        } else null
        val url = url("/api/v1/store/customer-delivery-tasks/$taskKey")
            .toHttpUrl().newBuilder().apply {
                if (includePaymentQr) {
                    addQueryParameter("includePaymentQr", "true")
                    // With cached (5, qr) the query gains knownResultVersion=5 plus that QR's file
                    // key and hash.
                    if (knownProof != null) {
                        addQueryParameter("knownResultVersion", knownProof.first.toString())
                            .addQueryParameter("knownQrFileKey", knownProof.second.fileKey)
                            .addQueryParameter("knownQrHash", knownProof.second.objectHash)
                    }
                }
            }.build()
        val request = Request.Builder().url(url).get()
        val payload = withContext(Dispatchers.IO) {
            // The identity returned here is handed back to rejected when an ApiException ends the
            // request, linking the failure to this call.
            val identity = cancellationBoundary?.beforeRequest(request.build().url.encodedPath)
            // The token is read on the IO dispatcher; a missing token fails the read with a 401
            // ApiException before anything is sent.
            val token = tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            request.header("Authorization", "Bearer $token")
            request.header("X-Payment-Interlock-Protocol", "1")
            // Headers are added to the builder before the final build, so the request built for
            // beforeRequest above carries none of them and is only used for its path.
            PaymentWindowToken.bind(request)
            request.attachSupportDeviceContext(deviceContextProvider)
            val httpRequest = request.header("Accept", "application/json")
                .header("X-Employee-Access-Protocol", "1")
                .header("Cache-Control", "no-store")
                .build()
            // Rejects without sending only when recovery is configured, the request is not classed
            // as a business read, the network is marked unavailable and the path does not end in
            // /resolve.
            if (onlineRecovery != null &&
                !isBusinessReadRequest(httpRequest.method, httpRequest.url.encodedPath) &&
                !OnlineNetworkState.available.value &&
                !httpRequest.url.encodedPath.endsWith("/resolve")
            ) {
                throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
            }
            // Progress is tracked only for paths ImageTransferProgress gives a stage for; the
            // finally block ends it on every exit, with null when none was begun.
            val progress = ImageTransferProgress.stage(httpRequest.url.encodedPath)
                ?.let { ImageTransferProgress.begin(it) }
            try {
                // With recovery set, executeHttp gets the request, a decoder that pulls the
                // payload out of the success envelope, and the buffered retrying executor as the
                // way to send it.
                val response = if (onlineRecovery != null) {
                    onlineRecovery!!.executeHttp(
                        httpRequest,
                        {
                            json.decodeFromString(
                                ApiEnvelope.serializer(CustomerDeliveryWorkItemPayload.serializer()),
                                it,
                            ).data
                        },
                        { executeBufferedWithReadRetry(it) },
                    )
                } else {
                    executeBufferedWithReadRetry(httpRequest)
                }
                if (!response.isSuccessful) {
                    // An error body that does not parse falls back to a code built from the
                    // status, so a 502 with a non-JSON body becomes HTTP_502 with the generic
                    // message.
                    val envelope = runCatching {
                        json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
                    }.getOrNull()
                    throw ApiException(
                        envelope?.error?.code ?: "HTTP_${response.code}",
                        envelope?.error?.message ?: "服务器返回异常结果",
                        response.code,
                        envelope?.requestId ?: response.requestId,
                        envelope?.error?.details?.openTaskCount,
                        envelope?.error?.details?.paymentMethod,
                        envelope?.error?.details?.requiredAmount,
                        envelope?.error?.details?.availableAmount,
                        response.retryAfterMillis,
                    )
                }
                // A body that fails to deserialize becomes ApiResponseException, which the catch
                // below rethrows as is rather than treating it as a network error.
                try {
                    json.decodeFromString(
                        ApiEnvelope.serializer(CustomerDeliveryWorkItemPayload.serializer()),
                        response.body,
                    ).data
                } catch (e: SerializationException) {
                    throw ApiResponseException(e)
                }
            } catch (e: ApiException) {
                // These two interlock codes drop the bound payment window token, except for
                // requests whose path ends with the purchase lock endpoint.
                if (e.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                    !httpRequest.url.encodedPath.endsWith("/purchase-payment-lock")
                ) {
                    PaymentWindowToken.reject()
                }
                cancellationBoundary?.rejected(identity, e)
                throw e
            } catch (e: ApiResponseException) {
                // Response errors pass through without being wrapped as network errors.
                throw e
            } catch (e: IOException) {
                // If the coroutine was cancelled, this throws the cancellation instead of
                // reporting the IOException as a network failure.
                coroutineContext.ensureActive()
                throw ApiNetworkException(e)
            } finally {
                ImageTransferProgress.end(progress)
            }
        }
        // Fails with IllegalArgumentException if the server returns a task other than the one
        // asked for, before any proof is cached for it.
        require(payload.task.taskKey == taskKey)
        if (startManifest == null) return payload.copy(
            paymentQr = resolveProof(proofKey, payload.result?.version ?: 0, payload.paymentQr, knownProof),
        )
        // The account and store must be the same as when the read started.
        val endManifest = paymentManifestSync?.snapshot()
        // If the sync object was removed during the read, the end snapshot is null, the comparison
        // is false and the read fails.
        require(
            endManifest?.let { it.account to it.store } == (startManifest.account to startManifest.store),
        ) { "当前账号或店铺已改变" }
        return payload.copy(
            paymentQr = resolveProof(proofKey, payload.result?.version ?: 0, payload.paymentQr, knownProof),
        )
    }

    /**
     * Reads the payment context of a pending store shipment collection, always asking for the QR
     * and reusing the cached baseline like deliveryHomeDetail.
     */
    suspend fun collectionPaymentContext(
        sourceType: String,
        sourceKey: String,
    ): CollectionPaymentContext {
        // Only STORE_SHIPMENT is accepted; a non-numeric sourceKey throws NumberFormatException
        // from toLong, and zero or negative keys fail the require.
        require(sourceType == "STORE_SHIPMENT" && sourceKey.toLong() > 0)
        val startManifest = paymentManifestSync?.snapshot()
        val proofKey = "${startManifest?.account}:${startManifest?.store}:shipment:$sourceKey"
        // Unlike the delivery read, the cached proof is offered whenever a snapshot exists, since
        // the QR is always requested here.
        val knownProof = if (startManifest != null) {
            proofs[proofKey]
        } else null
        val url = url(
            "/api/v1/store/pending-collections/$sourceType/$sourceKey/payment-context",
        ).toHttpUrl().newBuilder().apply {
            addQueryParameter("includePaymentQr", "true")
            if (knownProof != null) {
                addQueryParameter("knownResultVersion", knownProof.first.toString())
                    .addQueryParameter("knownQrFileKey", knownProof.second.fileKey)
                    .addQueryParameter("knownQrHash", knownProof.second.objectHash)
            }
        }.build()
        val request = Request.Builder().url(url).get()
        // The request pipeline matches deliveryHomeDetail step for step; only the payload type
        // decoded from the envelope differs.
        val payload = withContext(Dispatchers.IO) {
            val identity = cancellationBoundary?.beforeRequest(request.build().url.encodedPath)
            val token = tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            request.header("Authorization", "Bearer $token")
            request.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(request)
            request.attachSupportDeviceContext(deviceContextProvider)
            val httpRequest = request.header("Accept", "application/json")
                .header("X-Employee-Access-Protocol", "1")
                .header("Cache-Control", "no-store")
                .build()
            if (onlineRecovery != null &&
                !isBusinessReadRequest(httpRequest.method, httpRequest.url.encodedPath) &&
                !OnlineNetworkState.available.value &&
                !httpRequest.url.encodedPath.endsWith("/resolve")
            ) {
                throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
            }
            val progress = ImageTransferProgress.stage(httpRequest.url.encodedPath)
                ?.let { ImageTransferProgress.begin(it) }
            try {
                val response = if (onlineRecovery != null) {
                    onlineRecovery!!.executeHttp(
                        httpRequest,
                        {
                            json.decodeFromString(
                                ApiEnvelope.serializer(CollectionPaymentContext.serializer()),
                                it,
                            ).data
                        },
                        { executeBufferedWithReadRetry(it) },
                    )
                } else {
                    executeBufferedWithReadRetry(httpRequest)
                }
                if (!response.isSuccessful) {
                    val envelope = runCatching {
                        json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
                    }.getOrNull()
                    throw ApiException(
                        envelope?.error?.code ?: "HTTP_${response.code}",
                        envelope?.error?.message ?: "服务器返回异常结果",
                        response.code,
                        envelope?.requestId ?: response.requestId,
                        envelope?.error?.details?.openTaskCount,
                        envelope?.error?.details?.paymentMethod,
                        envelope?.error?.details?.requiredAmount,
                        envelope?.error?.details?.availableAmount,
                        response.retryAfterMillis,
                    )
                }
                try {
                    json.decodeFromString(
                        ApiEnvelope.serializer(CollectionPaymentContext.serializer()),
                        response.body,
                    ).data
                } catch (e: SerializationException) {
                    throw ApiResponseException(e)
                }
            } catch (e: ApiException) {
                if (e.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                    !httpRequest.url.encodedPath.endsWith("/purchase-payment-lock")
                ) {
                    PaymentWindowToken.reject()
                }
                cancellationBoundary?.rejected(identity, e)
                throw e
            } catch (e: ApiResponseException) {
                // Response errors pass through without being wrapped as network errors.
                throw e
            } catch (e: IOException) {
                coroutineContext.ensureActive()
                throw ApiNetworkException(e)
            } finally {
                ImageTransferProgress.end(progress)
            }
        }
        // Without a snapshot the payload's own version drives resolveProof, and no account or
        // store check is made.
        if (startManifest == null) return payload.copy(
            qr = resolveProof(proofKey, payload.version, payload.qr, knownProof),
        )
        // The account and store must be the same as when the read started.
        val endManifest = paymentManifestSync?.snapshot()
        // The account and store pair at the end of the read must equal the pair the proof key and
        // baseline were built from.
        require(
            endManifest?.let { it.account to it.store } == (startManifest.account to startManifest.store),
        ) { "当前账号或店铺已改变" }
        // The QR is resolved only after the account check passes, so a read that spans an account
        // or store switch updates no cache entry.
        return payload.copy(qr = resolveProof(proofKey, payload.version, payload.qr, knownProof))
    }

    /**
     * Turns the server's QR answer into the context to return and keeps the cache in step: an
     * available QR is stored under the key with its version, while a missing or unavailable QR
     * clears the entry.
     */
    private fun resolveProof(
        proofKey: String,
        version: Long,
        response: PaymentQrContext?,
        knownProof: Pair<Long, PaymentQrContext>?,
    ): PaymentQrContext? {
        val resolved = when {
            response == null -> null
            // An unchanged answer is only valid when it is still available and matches the version
            // of the baseline that was sent; with baseline (5, qr), version 5 returns the cached
            // qr, while version 6 or no baseline fails the require.
            response.unchanged -> {
                require(response.available && knownProof != null && knownProof.first == version) {
                    "收款码核验基线已失效"
                }
                requireNotNull(knownProof).second
            }
            else -> response
        }
        // Unavailable or absent results remove the entry, so the next read sends no baseline and
        // gets the full QR.
        if (resolved?.available == true) {
            // Called before the cache write, so if it throws, the previous entry for this key
            // stays as it was.
            resolved.image()
            // Stores the version from this response, which is the value the next read sends as
            // knownResultVersion.
            proofs[proofKey] = version to resolved
        } else proofs.remove(proofKey)
        return resolved
    }
}
