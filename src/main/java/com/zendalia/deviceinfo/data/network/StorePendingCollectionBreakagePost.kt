/*
 * Sends one store pending-collection breakage request and turns the reply into a
 * StorePendingCollectionMutationResponse or a typed exception. When interlocked, it registers the
 * path with the transport's cancellation boundary, adds bearer and interlock headers, binds the
 * payment window token, and blocks non-read submissions while offline. The request then goes
 * through online recovery with the deposit-text and breakage recovery handlers, or through the
 * buffered read-retry path. Image transfer progress begins for paths that have an upload stage and
 * always ends in finally.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class StorePendingCollectionBreakagePost(
    private val interlocked: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder
) {
    suspend fun invoke(
        coroutineScope: CoroutineScope
    ): StorePendingCollectionMutationResponse {
        // identity is taken before any header is set so the same value can be handed back to
        // rejected() if an ApiException escapes; it is null when not interlocked.
        val identity = if (interlocked) {
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (interlocked) {
            // A missing token fails before anything is sent, with code UNAUTHORIZED and status
            // 401.
            val token = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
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
        // Only interlocked, non-read requests are blocked, and only when recovery exists; a path
        // ending in /resolve still proceeds offline while other writes get 409.
        if (interlocked &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
        }
        val uploadStage = ImageTransferProgress.stage(request.url.encodedPath)
        val uploadId = uploadStage?.let(ImageTransferProgress::begin)
        return try {
            val response = if (interlocked && transport.onlineRecovery != null) {
                // The null check just above is what makes the !! hold here.
                transport.onlineRecovery!!.executeHttp(
                    request,
                    StorePendingCollectionDepositTextHandler(transport),
                    ReadRetryExecutor(transport)
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (response.isSuccessful) {
                try {
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(StorePendingCollectionMutationResponse.serializer()),
                        response.body
                    ).data
                } catch (error: SerializationException) {
                    throw ApiResponseException(error)
                }
            } else {
                // The error body is optional; fall back to HTTP status details when it cannot be parsed.
                val envelope = runCatching {
                    transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
                }.getOrNull()
                // Each field prefers the parsed error envelope; for example, a 503 with an
                // unparseable body yields code HTTP_503 with the response's own request id and
                // retry-after.
                throw ApiException(
                    envelope?.error?.code ?: "HTTP_${response.code}",
                    envelope?.error?.message ?: "服务器返回异常结果",
                    response.code,
                    envelope?.requestId ?: response.requestId,
                    envelope?.error?.details?.openTaskCount,
                    envelope?.error?.details?.paymentMethod,
                    envelope?.error?.details?.requiredAmount,
                    envelope?.error?.details?.availableAmount,
                    response.retryAfterMillis
                )
            }
        } catch (error: ApiException) {
            // Busy or lost interlock errors reject the payment window token, except when they come
            // from the purchase-payment-lock endpoint itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (interlocked) {
                transport.cancellationBoundary?.rejected(identity, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // ensureActive throws if the coroutine was cancelled, so a cancelled caller sees
            // cancellation rather than ApiNetworkException.
            coroutineScope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            // uploadId is null when the path had no upload stage.
            ImageTransferProgress.end(uploadId)
        }
    }

}
