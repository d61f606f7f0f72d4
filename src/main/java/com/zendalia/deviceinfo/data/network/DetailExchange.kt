/*
 * Builds a suspend function that sends one help-request detail call and returns the decoded
 * payload. The Boolean marks protected calls: these get the stored bearer token, payment-interlock
 * headers and cancellation-boundary tracking, and fail with a 401 ApiException when no token is
 * stored. Every request gets device context plus JSON and no-store headers. It runs through online
 * recovery when protected and configured, otherwise through the buffered read-retry path. Error
 * responses become ApiException with the server's details, and I/O failures become
 * ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal fun detailExchange(
    transport: EggApiTransport,
): suspend (Boolean, Request.Builder) -> HelpRequestDetailPayload =
    transport@{ protected, builder ->
        val identity = if (protected) {
            // The builder is built here only to read the path, before any headers are added.
            // Unprotected calls keep a null identity.
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else null
        if (protected) {
            val token = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        builder.attachSupportDeviceContext(transport.deviceContextProvider)
        val request = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // The offline refusal applies only when online recovery is configured, and never to
        // business reads or paths ending in "/resolve".
        if (protected &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
        // Progress is begun only when the path maps to a transfer stage.
        val transferProgress = transferStage?.let(ImageTransferProgress::begin)
        try {
            val response = if (protected && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(
                    request,
                    // Checks that a committed response body still decodes as a detail envelope
                    { body ->
                        transport.json.decodeFromString(
                            ApiEnvelope.serializer(HelpRequestDetailPayload.serializer()),
                            body,
                        ).data
                    },
                    { retryRequest -> transport.executeBufferedWithReadRetry(retryRequest) },
                )
            } else transport.executeBufferedWithReadRetry(request)
            if (response.isSuccessful) {
                try {
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(HelpRequestDetailPayload.serializer()),
                        response.body,
                    ).data
                } catch (cause: SerializationException) {
                    throw ApiResponseException(cause)
                }
            } else {
                // An unparseable error body falls back to defaults, so a bare 503 yields code
                // "HTTP_503" and the response's own request id.
                val envelope = runCatching {
                    transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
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
        } catch (cause: ApiException) {
            // The lock endpoint itself is exempt, so its own busy or lost answers leave the window
            // token alone.
            if (cause.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (protected) transport.cancellationBoundary?.rejected(identity, cause)
            throw cause
        } catch (cause: ApiResponseException) {
            // Decode failures pass through without the token or boundary handling.
            throw cause
        } catch (cause: IOException) {
            // A cancelled coroutine throws its cancellation here instead of reporting a network
            // error.
            currentCoroutineContext().ensureActive()
            throw ApiNetworkException(cause)
        } finally {
            // Runs on success and failure alike, so a begun transfer is always ended.
            ImageTransferProgress.end(transferProgress)
        }
    }
