/*
 * Sends one delivery-collection request through the transport and turns the buffered reply into a
 * payload or a typed exception. Protected calls first register with the cancellation boundary,
 * then get the stored bearer token and the payment-window binding, and go through online recovery
 * when it is present; other calls use the read-retry path. Image-transfer progress is begun before
 * sending and is always ended in the finally block.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request
import java.io.IOException

internal suspend fun EggApiTransport.executeDeliveryCollection(
    builder: Request.Builder,
    protectedCall: Boolean,
): DeliveryCollectionPayload {
    // The cancellation identity is taken before any header is added, so a later failure can be
    // reported against the same request through rejected.
    val cancellationIdentity = if (protectedCall) cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (protectedCall) {
        // A missing token fails at once with a 401 ApiException, before any network work.
        val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder
            .header("Authorization", "Bearer $token")
            .header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, deviceContextProvider)
    builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")

    val request = builder.build()
    // When recovery is configured, protected non-read calls are refused while offline, but paths
    // ending in /resolve are still let through.
    if (
        protectedCall && onlineRecovery != null &&
            !request.method.isBusinessReadRequest(request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
    ) throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)

    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    val imageTicket = imageStage?.let(ImageTransferProgress::begin)
    try {
        val recovery = onlineRecovery
        val response: BufferedApiResponse = if (!protectedCall || recovery == null) {
            executeBufferedWithReadRetry(request)
        } else {
            recovery.executeHttp(
                request,
                { body -> json.decodeFromString(ApiEnvelope.serializer(DeliveryCollectionPayload.serializer()), body).data },
                ReadRetryExecutor(this@executeDeliveryCollection),
            )
        }
        val body = response.body
        return if (response.isSuccessful) {
            try {
                json.decodeFromString(ApiEnvelope.serializer(DeliveryCollectionPayload.serializer()), body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } else {
            // If the error body is not a readable error envelope, the fallback message is used,
            // the code becomes HTTP_<status> (for example HTTP_502), and the response's own
            // request id is kept.
            val error = runCatching { json.decodeFromString(ApiErrorEnvelope.serializer(), body) }.getOrNull()
            val details = error?.error?.details
            throw ApiException(
                message = error?.error?.message ?: "服务器返回异常结果",
                code = error?.error?.code ?: "HTTP_${response.code}",
                statusCode = response.code,
                requestId = error?.requestId ?: response.requestId,
                openTaskCount = details?.openTaskCount,
                paymentMethod = details?.paymentMethod,
                requiredAmount = details?.requiredAmount,
                availableAmount = details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis,
            )
        }
    } catch (error: ApiException) {
        // Busy or lost interlock errors clear the payment window token, except on the lock
        // endpoint itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
        if (protectedCall) cancellationBoundary?.rejected(cancellationIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        // Unreadable responses are passed on as they are, not reported as network failures.
        throw error
    } catch (error: IOException) {
        // ensureActive rethrows cancellation if the coroutine was cancelled, so only genuine I/O
        // failures become ApiNetworkException.
        currentCoroutineContext().ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(imageTicket)
    }
}
