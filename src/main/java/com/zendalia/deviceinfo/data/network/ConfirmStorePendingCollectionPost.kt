/*
 * Sends a store pending-collection mutation request and returns the decoded `data` of its JSON
 * envelope. Protected requests first capture a cancellation identity, then get a bearer token,
 * interlock headers and the payment window binding, and are refused while offline unless they are
 * reads or resolve calls. Every request gets device context and JSON/no-store headers. The call
 * runs through online recovery when present, otherwise through the buffered retry transport.
 * Failures surface as ApiException, ApiResponseException or ApiNetworkException, and image
 * transfer progress is ended on every path.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.confirmStorePendingCollectionPost(
    protectedRequest: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder
): StorePendingCollectionMutationResponse {
    // Stays null when the request is unprotected or no cancellation boundary exists, and is still
    // passed to rejected() later in that state.
    var cancellationIdentity: CancellationNetworkIdentity? = null
    if (protectedRequest) {
        transport.cancellationBoundary?.let { boundary ->
            val builtRequest = builder.build()
            val path = builtRequest.url.encodedPath
            cancellationIdentity = boundary.beforeRequest(path)
        }
    }
    if (protectedRequest) {
        // A missing token fails with a 401 ApiException before any network call or progress
        // tracking starts.
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(
        builder,
        transport.deviceContextProvider
    )
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Offline guard for non-read protected calls when recovery is configured; a path ending in
    // "/resolve" still goes out while offline.
    if (protectedRequest && transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            "ONLINE_NETWORK_REQUIRED",
            "网络不可用，暂时不能提交业务",
            409,
            null
        )
    }
    val imageTransferStage = ImageTransferProgress.stage(request.url.encodedPath)
    // The token is null when the path has no image stage, and end() in the finally block then
    // receives null.
    val imageTransferToken = imageTransferStage?.let(ImageTransferProgress::begin)
    try {
        return try {
            val json = transport.json
            val onlineRecovery = transport.onlineRecovery
            val response = if (protectedRequest && onlineRecovery != null) {
                // Recovery gets a decoder for the success envelope plus a fallback executor that
                // uses the same buffered retry call.
                onlineRecovery.executeHttp(
                    request,
                    { body ->
                        json.decodeFromString(
                            ApiEnvelope.serializer(
                                StorePendingCollectionMutationResponse.serializer()
                            ),
                            body
                        ).data
                    },
                    { transport.executeBufferedWithReadRetry(it) }
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            val body = response.body
            if (!response.isSuccessful) {
                // Unparseable error bodies are swallowed, so the code falls back to
                // "HTTP_<status>", e.g. "HTTP_502" for an HTML error page.
                val error = runCatching {
                    json.decodeFromString(ApiErrorEnvelope.serializer(), body)
                }.getOrNull()
                throw ApiException(
                    error?.error?.code ?: "HTTP_${response.code}",
                    error?.error?.message ?: "服务器返回异常结果",
                    response.code,
                    error?.requestId ?: response.requestId,
                    error?.error?.details?.openTaskCount,
                    error?.error?.details?.paymentMethod,
                    error?.error?.details?.requiredAmount,
                    error?.error?.details?.availableAmount,
                    response.retryAfterMillis
                )
            }
            // Only serialization failures are wrapped as ApiResponseException; any other throwable
            // is rethrown unchanged.
            runCatching {
                json.decodeFromString(
                    ApiEnvelope.serializer(
                        StorePendingCollectionMutationResponse.serializer()
                    ),
                    body
                )
            }.getOrElse { exception ->
                if (exception is SerializationException) {
                    throw ApiResponseException(exception)
                }
                throw exception
            }.data
        } catch (exception: ApiException) {
            // Busy or lost interlock errors reject the payment window token, except when the
            // failing call was the purchase-payment-lock request itself.
            if (exception.code in setOf(
                    "PAYMENT_INTERLOCK_BUSY",
                    "PAYMENT_INTERLOCK_LOST"
                ) && !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (protectedRequest) {
                // Reports the failure with the identity captured before the request was built.
                transport.cancellationBoundary?.rejected(cancellationIdentity, exception)
            }
            throw exception
        } catch (exception: ApiResponseException) {
            throw exception
        } catch (exception: IOException) {
            // If the coroutine was cancelled, this throws CancellationException instead of
            // wrapping the I/O failure.
            coroutineContext.ensureActive()
            throw ApiNetworkException(exception)
        }
    } finally {
        ImageTransferProgress.end(imageTransferToken)
    }
}
