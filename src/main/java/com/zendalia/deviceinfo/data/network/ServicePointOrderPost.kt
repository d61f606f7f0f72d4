/*
 * Sends an order request to a service point and returns the decoded ServicePointOrder. For
 * authenticated calls it first registers the request path with the cancellation boundary. It then
 * adds the bearer token and the payment-interlock headers, and binds the payment window token.
 * Every call also gets device context and no-store JSON headers. Authenticated writes are refused
 * while offline. The request runs through online recovery when that is configured, and through
 * buffered read-retry execution otherwise; image transfer progress is always ended in the finally
 * block.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.postServicePointOrder(
    requireAuth: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): ServicePointOrder {
    // The identity is taken from the path before any headers are added. It is handed back to the
    // boundary only when an ApiException escapes the try block.
    val cancellationIdentity = if (requireAuth) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (requireAuth) {
        // This 401 is thrown before the try block, so neither the cancellation boundary nor the
        // interlock rejection sees it.
        val token = transport.tokenStore.load() ?: throw ApiException(
            "UNAUTHORIZED",
            "请先登录",
            401,
            null,
        )
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(transport.deviceContextProvider)
    val request = builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // The request is refused only when all of these hold, and paths ending in /resolve are exempt.
    if (
        requireAuth &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            "ONLINE_NETWORK_REQUIRED",
            "网络不可用，暂时不能提交业务",
            409,
            null,
        )
    }
    // Only paths that stage recognises begin a transfer; otherwise transferToken is null when it
    // reaches end.
    val transferToken = ImageTransferProgress.stage(request.url.encodedPath)
        ?.let(ImageTransferProgress::begin)
    try {
        val response = if (requireAuth && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                { transport.json.decodeFromString(ApiEnvelope.serializer(ServicePointOrder.serializer()), it).data },
                { transport.executeBufferedWithReadRetry(it) },
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // An error body that cannot be parsed falls back to defaults: for example, a 503 with
            // an HTML body becomes code HTTP_503 and uses the response's own request id.
            val error = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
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
                response.retryAfterMillis,
            )
        }
        return try {
            transport.json.decodeFromString(ApiEnvelope.serializer(ServicePointOrder.serializer()), response.body)
                .data
        } catch (error: SerializationException) {
            // This exception is rethrown untouched by the catch below, which bypasses interlock
            // rejection and the cancellation boundary.
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // Interlock errors reject the window token, except on the lock endpoint itself.
        if (
            error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (requireAuth) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // A cancelled scope surfaces as cancellation rather than as a network failure.
        this.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(transferToken)
    }
}
