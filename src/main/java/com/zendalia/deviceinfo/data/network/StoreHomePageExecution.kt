/*
 * Sends one store-home request and returns the data object of its JSON envelope, or throws a typed
 * exception. For protected calls it first asks the cancellation boundary for a decision, then adds
 * the stored bearer token and the payment-window binding. It also refuses non-read requests while
 * offline. Protected calls with an online recovery run through recovery.executeHttp, and all
 * others go straight to the transport's buffered read-retry execution. Failures become
 * ApiException, ApiResponseException or ApiNetworkException, and any image transfer stage opened
 * before the call is ended in the finally block.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

internal suspend fun CoroutineScope.executeStoreHomePage(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder
): JsonObject {
        // Stays null for unprotected calls or when no boundary is set; the same value is later
        // handed to rejected() when an ApiException escapes.
        var storeHomeCancellationDecision: CancellationNetworkIdentity? = null
        if (isProtected) {
            val cancellationCoordinator = transport.cancellationBoundary
            storeHomeCancellationDecision = if (cancellationCoordinator != null) {
                val pendingRequest = builder.build()
                cancellationCoordinator.beforeRequest(pendingRequest.url.encodedPath)
            } else null
            // A missing stored token fails with 401 before anything is sent.
            val accessToken = (transport.tokenStore.load())
                ?: throw ApiException(
                    code = "UNAUTHORIZED",
                    message = "请先登录",
                    statusCode = HttpURLConnection.HTTP_UNAUTHORIZED,
                    requestId = null
                )
            builder.header("Authorization", "Bearer $accessToken")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        val httpRequest = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        val recovery = transport.onlineRecovery
        // Only protected, non-read requests with a recovery configured are blocked, and paths
        // ending in /resolve still go out; for example, an offline write to an order path throws
        // 409 ONLINE_NETWORK_REQUIRED.
        if (
            isProtected &&
            recovery != null &&
            !isBusinessReadRequest(httpRequest.method, httpRequest.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !httpRequest.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException(
                code = "ONLINE_NETWORK_REQUIRED",
                message = "网络不可用，暂时不能提交业务",
                statusCode = HttpURLConnection.HTTP_CONFLICT,
                requestId = null
            )
        }
        // The stage is null when stage() gives nothing for the path, and end() then receives that
        // null.
        val imageStage = ImageTransferProgress.stage(httpRequest.url.encodedPath)?.let(ImageTransferProgress::begin)

        try {
            val response = if (isProtected && recovery != null) {
                // parseResponse hands the recovery a way to decode the envelope's data from a raw
                // body.
                recovery.executeHttp(
                    httpRequest,
                    { body ->
                        transport.json.decodeFromString(ApiEnvelope.serializer(JsonObject.serializer()), body).data
                    },
                    transport::executeBufferedWithReadRetry
                )
            } else {
                transport.executeBufferedWithReadRetry(httpRequest)
            }
            if (response.isSuccessful) {
                val envelope =
                    try {
                        // A successful response whose body does not decode becomes
                        // ApiResponseException, which the catch below rethrows as is.
                        transport.json.decodeFromString(
                            ApiEnvelope.serializer(JsonObject.serializer()),
                            response.body
                        )
                    } catch (throwable: SerializationException) {
                        throw ApiResponseException(cause = throwable)
                    }
                return envelope.data
            }

            // The error body is parsed on a best-effort basis. If it is not an ApiErrorEnvelope,
            // the code falls back to "HTTP_" plus the status, such as HTTP_502, and the requestId
            // comes from the response.
            val envelope = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            throw ApiException(
                code = envelope?.error?.code ?: "HTTP_${response.code}",
                message = envelope?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = envelope?.requestId ?: response.requestId,
                openTaskCount = envelope?.error?.details?.openTaskCount,
                paymentMethod = envelope?.error?.details?.paymentMethod,
                requiredAmount = envelope?.error?.details?.requiredAmount,
                availableAmount = envelope?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis
            )
        } catch (throwable: ApiException) {
            val path = httpRequest.url.encodedPath
            // Interlock busy or lost errors reject the payment window token, except on the lock
            // endpoint itself.
            if (throwable.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !path.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            // This also covers the ApiException built above from non-2xx responses.
            if (isProtected) transport.cancellationBoundary?.rejected(storeHomeCancellationDecision, throwable)
            throw throwable
        } catch (throwable: ApiResponseException) {
            // Rethrown without the interlock and cancellation handling that ApiException gets.
            throw throwable
        } catch (throwable: IOException) {
            // If the coroutine was cancelled, ensureActive throws CancellationException, so the
            // I/O error is not reported as a network failure.
            coroutineContext.ensureActive()
            throw ApiNetworkException(cause = throwable)
        } finally {
            ImageTransferProgress.end(imageStage)
        }
}
