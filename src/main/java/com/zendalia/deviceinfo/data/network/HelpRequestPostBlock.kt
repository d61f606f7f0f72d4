/*
 * Runs one HTTP call as a suspend block in a coroutine scope and returns the decoded help request
 * detail. When protectedRequest is set, it first registers with the cancellation boundary, then
 * adds the bearer token and interlock headers and binds the payment window token. After that it
 * blocks offline writes, sends the request through online recovery or a buffered retry, and
 * decodes the envelope. Failures become ApiException, ApiResponseException or ApiNetworkException,
 * and any image transfer progress it starts is always ended.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class HelpRequestPostBlock(
    private val protectedRequest: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) : suspend (CoroutineScope) -> HelpRequestDetailPayload {
    override suspend fun invoke(scope: CoroutineScope): HelpRequestDetailPayload {
        // The identity is taken from the encoded path before any headers are added. It is null
        // when the request is unprotected or no boundary exists, and it is later passed to
        // rejected().
        val cancellationIdentity = if (protectedRequest) {
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else null
        if (protectedRequest) {
            // The missing-token 401 is thrown outside the try block, so neither the boundary
            // rejection nor the progress end runs for it.
            val accessToken = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $accessToken")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        // Device context is attached to every request, protected or not.
        builder.attachSupportDeviceContext(transport.deviceContextProvider)
        val request = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // The offline guard needs all of these: a protected request, configured recovery, a
        // non-read request, no network, and a path not ending in /resolve. For example, an offline
        // POST to .../resolve still goes out.
        if (protectedRequest &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
        // The token is null when the path has no transfer stage, and end(null) is still called in
        // finally.
        val transferToken = transferStage?.let(ImageTransferProgress::begin)
        try {
            val response = if (protectedRequest && transport.onlineRecovery != null) {
                // The first callback validates that a response body decodes as the expected payload.
                transport.onlineRecovery!!.executeHttp(
                    request,
                    { body ->
                        transport.json.decodeFromString(
                            ApiEnvelope.serializer(HelpRequestDetailPayload.serializer()),
                            body,
                        ).data
                    },
                    HelpRequestExecuteLambda(transport),
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (response.isSuccessful) {
                // A SerializationException is wrapped so it passes through its own rethrow branch
                // instead of being handled as an ApiException.
                val data = try {
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(HelpRequestDetailPayload.serializer()),
                        response.body,
                    ).data
                } catch (error: SerializationException) {
                    throw ApiResponseException(error)
                }
                return data
            }
            // Parsing the error body is best-effort. With no parsable body, a 503 yields code
            // "HTTP_503" and the generic message, and the requestId falls back to the response's.
            val error = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            throw ApiException(
                code = error?.error?.code ?: "HTTP_${response.code}",
                message = error?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = error?.requestId ?: response.requestId,
                openTaskCount = error?.error?.details?.openTaskCount,
                paymentMethod = error?.error?.details?.paymentMethod,
                requiredAmount = error?.error?.details?.requiredAmount,
                availableAmount = error?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis,
            )
        } catch (error: ApiException) {
            // A busy or lost interlock rejects the payment window token, except on the
            // purchase-payment-lock path itself.
            if (error.code in setOf(
                    "PAYMENT_INTERLOCK_BUSY",
                    "PAYMENT_INTERLOCK_LOST",
                ) && !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) PaymentWindowToken.reject()
            // This also covers the ApiException built above for a non-success status.
            if (protectedRequest) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the scope was cancelled, this throws cancellation instead of reporting a network
            // failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(transferToken)
        }
    }
}
