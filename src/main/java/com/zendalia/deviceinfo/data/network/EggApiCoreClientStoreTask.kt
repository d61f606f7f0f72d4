/*
 * Sends one store-task request through the API transport and returns the decoded StoreTaskPayload.
 * Protected calls first register a cancellation identity, then add the bearer token and
 * payment-interlock headers, and are refused while offline unless they are business reads or end
 * in /resolve. The request goes through online recovery when it is configured, and otherwise
 * straight to buffered execution with read retry. Image transfer progress is begun before sending
 * and ended in finally, whatever the outcome.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.executeStoreTask(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): StoreTaskPayload {
    var cancellationIdentity: CancellationNetworkIdentity? = null
    if (isProtected) {
        val cancellationBoundary = transport.cancellationBoundary
        // The builder is built here only to read the path, before any headers are added; the
        // returned identity is handed back to rejected if an ApiException follows.
        cancellationIdentity = cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    }
    if (isProtected) {
        // A missing stored token fails with 401 before anything is sent.
        val accessToken = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $accessToken")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(transport.deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    if (
        isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    // The stage is null for paths that carry no image, so the token is null and end receives null.
    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    val imageProgressToken = imageStage?.let(ImageTransferProgress::begin)
    try {
        val response = if (isProtected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<StoreTaskPayload>()),
                ReadRetryExecutor(transport),
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // Error bodies that are not the envelope decode to null, so a 502 with an HTML body
            // yields code "HTTP_502" and the generic message.
            val decoded = runCatching {
                transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
            }.getOrNull()
            throw ApiException(
                decoded?.error?.code ?: "HTTP_${response.code}",
                decoded?.error?.message ?: "服务器返回异常结果",
                response.code,
                decoded?.requestId ?: response.requestId,
                decoded?.error?.details?.openTaskCount,
                decoded?.error?.details?.paymentMethod,
                decoded?.error?.details?.requiredAmount,
                decoded?.error?.details?.availableAmount,
                response.retryAfterMillis,
            )
        }
        // A malformed success body becomes ApiResponseException, which the catch below passes
        // through instead of treating it as a network failure.
        val envelope = try {
            transport.json.decodeFromString(
                ApiEnvelope.serializer(StoreTaskPayload.serializer()),
                response.body,
            )
        } catch (e: SerializationException) {
            throw ApiResponseException(e)
        }
        return envelope.data
    } catch (error: ApiException) {
        // Busy or lost interlock errors reject the payment window token, except when they come
        // from the lock endpoint itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        throw error
    } catch (e: ApiResponseException) {
        // Response errors pass through unchanged instead of being treated as network failures.
        throw e
    } catch (e: IOException) {
        // If the coroutine was cancelled, this throws CancellationException instead of reporting a
        // network error.
        this.coroutineContext.ensureActive()
        throw ApiNetworkException(e)
    } finally {
        ImageTransferProgress.end(imageProgressToken)
    }
}
