/*
 * Fetches the latest app release and returns it as AppReleaseCheckPayload. For protected calls it
 * first reserves a cancellation identity from the request path, then attaches the stored bearer
 * token and the payment-window binding. Device context and fixed headers are added before the
 * request is built. Protected calls go through onlineRecovery when one exists; all other calls go
 * straight to the buffered read-retry executor. Failures come out as ApiException,
 * ApiResponseException or ApiNetworkException, and the image-transfer stage begun for the path is
 * always ended.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

/**
 * Non-generic transport path for the latest-app-release payload.
 */
internal suspend fun CoroutineScope.latestAppReleaseExecute(
    transport: EggApiTransport,
    isProtected: Boolean,
    builder: Request.Builder,
): AppReleaseCheckPayload {
    // Reserve a cancellation identity before attaching credentials.
    val identity = if (isProtected) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
    if (isProtected) {
        // A missing token throws a 401 before the try block, so the identity reserved above is not
        // passed to rejected in this case.
        val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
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
    // The offline gate applies only when onlineRecovery is configured. It skips business reads and
    // paths ending in "/resolve".
    if (
        isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        // Protected writes are refused while the network is reported unavailable.
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
    // releaseTransfer is null when no stage matches the path, and the finally block passes that
    // value to end either way.
    val releaseTransfer = transferStage?.let(ImageTransferProgress::begin)
    try {
        val response = if (isProtected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<AppReleaseCheckPayload>())
            ) { transport.executeBufferedWithReadRetry(it) }
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        // Only the envelope's data field is returned. Malformed JSON on a 2xx response becomes
        // ApiResponseException.
        return if (response.isSuccessful) {
            try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(AppReleaseCheckPayload.serializer()),
                    response.body
                ).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        } else {
            // An unparseable error body leaves the envelope null, so the fields fall back to
            // defaults. For example, a 503 with an HTML body yields code "HTTP_503", the generic
            // message, and the response's own requestId.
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
        }
    } catch (exception: ApiException) {
        // Interlock busy or lost errors reset the payment window token, except when the failing
        // call is the lock request itself.
        if (exception.code in setOf(
                "PAYMENT_INTERLOCK_BUSY",
                "PAYMENT_INTERLOCK_LOST"
            ) && !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) transport.cancellationBoundary?.rejected(identity, exception)
        throw exception
    } catch (exception: ApiResponseException) {
        throw exception
    } catch (exception: IOException) {
        // If the coroutine was cancelled, ensureActive throws cancellation, so only I/O failures
        // from a live coroutine are wrapped as ApiNetworkException.
        this.coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(releaseTransfer)
    }
}
