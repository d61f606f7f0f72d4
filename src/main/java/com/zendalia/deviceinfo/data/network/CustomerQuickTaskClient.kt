/*
 * Fetches one page of quick matches over the shared transport. Authenticated calls first register
 * with the cancellation boundary, then get the bearer token and payment-window headers, and all
 * calls get device context and fixed headers. Authenticated calls go through the online recovery
 * executor when one exists, and others use the buffered read-retry path. A success decodes an
 * envelope into QuickMatchPage, and a failure becomes ApiException, ApiResponseException or
 * ApiNetworkException. Image transfer progress is ended on every path.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class CustomerQuickTaskClient {
    suspend fun nearbyQuickMatches(
        scope: CoroutineScope,
        transport: EggApiTransport,
        authenticated: Boolean,
        builder: Request.Builder,
    ): QuickMatchPage {
        // The identity is taken from the request path before any headers are added, so the same
        // value can be passed to rejected() on failure; unauthenticated calls keep null.
        val cancellationIdentity = if (authenticated) {
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (authenticated) {
            // A missing token fails with a 401 before anything is sent.
            val token = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        val request = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // The check applies only to authenticated calls with a recovery executor, skips read
        // requests and paths ending in /resolve, and throws a 409 while the online flag is false.
        if (
            authenticated &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        val progressStage = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
        try {
            val response = if (authenticated && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(
                    request,
                    progressListener(transport),
                ) { retryRequest -> transport.executeBufferedWithReadRetry(retryRequest) }
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (response.isSuccessful) {
                return try {
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(QuickMatchPage.serializer()), response.body
                    ).data
                } catch (error: SerializationException) {
                    throw ApiResponseException(error)
                }
            }
            // An unreadable error body gives null, so the code falls back to "HTTP_" plus the
            // status, such as HTTP_502, and to the response's own request id.
            val envelope = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            val apiError = envelope?.error
            throw ApiException(
                apiError?.code ?: "HTTP_${response.code}",
                apiError?.message ?: "服务器返回异常结果",
                response.code,
                envelope?.requestId ?: response.requestId,
                apiError?.details?.openTaskCount,
                apiError?.details?.paymentMethod,
                apiError?.details?.requiredAmount,
                apiError?.details?.availableAmount,
                response.retryAfterMillis,
            )
        } catch (error: ApiException) {
            // A busy or lost interlock code drops the payment window token, except when the
            // failing call is the lock request itself.
            if (
                setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST").contains(error.code) &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (authenticated) {
                transport.cancellationBoundary?.rejected(cancellationIdentity, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            // Response errors pass through without being wrapped as network errors.
            throw error
        } catch (error: IOException) {
            // If the scope was cancelled, this rethrows the cancellation, so a cancelled call is
            // not reported as a network error.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(progressStage)
        }
    }
}
