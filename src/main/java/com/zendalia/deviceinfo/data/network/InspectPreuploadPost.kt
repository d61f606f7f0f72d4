/*
 * Sends the pre-upload inspection POST and turns its buffered reply into a StoreFilePayload. For
 * protected calls it first records a cancellation identity and adds the bearer token and
 * payment-window binding. It then refuses to send while offline if recovery applies. The request
 * goes through online recovery or a plain buffered retry. Errors are sorted on the way out, and
 * transfer progress is closed in the finally block.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

import okhttp3.Request

// POST body of the customer file pre-upload inspection.
internal class InspectPreuploadPost(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder
) : suspend (CoroutineScope) -> StoreFilePayload {
    override suspend fun invoke(scope: CoroutineScope): StoreFilePayload {
        // Stays null when no cancellation boundary is configured; the failure path hands it to
        // rejected() either way.
        var cancellationIdentity: CancellationNetworkIdentity? = null
        if (isProtected) {
            transport.cancellationBoundary?.let { boundary ->
                cancellationIdentity = boundary.beforeRequest(builder.build().url.encodedPath)
            }
            // A missing token fails as a 401 UNAUTHORIZED ApiException before anything is sent,
            // though beforeRequest has already run.
            val token = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        // The builder is mutated in place, so every header set above carries into the built
        // request.
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        val post = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // Only protected, non-read calls with recovery configured are blocked offline, and paths
        // ending in /resolve are exempt; a blocked call throws 409 ONLINE_NETWORK_REQUIRED.
        if (isProtected && transport.onlineRecovery != null &&
            !isBusinessReadRequest(post.method, post.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !post.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException(
                "ONLINE_NETWORK_REQUIRED",
                "网络不可用，暂时不能提交业务",
                409,
                null
            )
        }
        // When stage() returns null, no progress operation begins and end() later receives null.
        val transferStage = ImageTransferProgress.stage(post.url.encodedPath)
        val transferOperationId = transferStage?.let(ImageTransferProgress::begin)
        try {
            try {
                // attemptCall lets recovery repeat the same buffered call that the other branch
                // makes directly.
                val response = if (isProtected && transport.onlineRecovery != null) {
                    transport.onlineRecovery!!.executeHttp(
                        post,
                        ApiEnvelopeDecoder(transport, typeOf<StoreFilePayload>()),
                        ReadRetryExecutor(transport)
                    )
                } else {
                    transport.executeBufferedWithReadRetry(post)
                }
                return parseStoreFilePayload(response)
            } catch (error: ApiException) {
                // The lock request itself keeps the payment window token.
                if (error.code in setOf(
                        "PAYMENT_INTERLOCK_BUSY",
                        "PAYMENT_INTERLOCK_LOST"
                    ) && !post.url.encodedPath.endsWith("/purchase-payment-lock")
                ) {
                    // Any other error code leaves the payment window token in place.
                    PaymentWindowToken.reject()
                }
                if (isProtected) {
                    // Uses the identity captured before the request, so the boundary can match
                    // this failure to it.
                    transport.cancellationBoundary?.rejected(cancellationIdentity, error)
                }
                throw error
            } catch (error: ApiResponseException) {
                // Rethrown unchanged, kept apart from the network wrapping below.
                throw error
            } catch (error: IOException) {
                // If the coroutine was cancelled this throws CancellationException instead, so a
                // cancellation-caused I/O error is not reported as a network failure.
                scope.coroutineContext.ensureActive()
                throw ApiNetworkException(error)
            }
        } finally {
            // Runs on success, error and cancellation alike, so a begun progress operation is
            // always closed.
            ImageTransferProgress.end(transferOperationId)
        }
    }

    private suspend fun parseStoreFilePayload(
        response: BufferedApiResponse
    ): StoreFilePayload {
        if (!response.isSuccessful) {
            // A body that is not a decodable error envelope yields null, falling back to code
            // HTTP_<status> (for example HTTP_502) and the generic message.
            val envelope = runCatching {
                transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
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
        }
        return try {
            // Only the data field is returned, and a success body that fails to decode becomes
            // ApiResponseException.
            transport.json.decodeFromString<ApiEnvelope<StoreFilePayload>>(response.body).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    }

}
