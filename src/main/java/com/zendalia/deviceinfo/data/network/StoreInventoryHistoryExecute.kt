/*
 * Runs one API call and decodes the JSON envelope's data as T, turning each failure into a typed
 * exception. For protected calls it first gets a payment identity from the cancellation boundary,
 * then adds the bearer token and payment window headers, and can refuse writes while offline. It
 * sends through online recovery when that is configured, otherwise through buffered execution with
 * read retry. Interlock errors reject the payment window token and are reported to the boundary.
 * Image transfer progress is started before sending and is always ended in finally.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.json.JsonElement
import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend inline fun <reified T> CoroutineScope.storeInventoryHistoryExecute(
    transport: EggApiTransport,
    isProtected: Boolean,
    request: Request.Builder
): T {
    // Null for unprotected calls or when no boundary is set; it is passed back to the boundary on
    // rejection.
    val paymentIdentity = if (isProtected) {
        transport.cancellationBoundary?.beforeRequest(request.build().url.encodedPath)
    } else {
        null
    }
    if (isProtected) {
        // Thrown outside the try, so a missing token fails before any send and the boundary's
        // rejected callback never sees it.
        val accessToken = transport.tokenStore.load() ?: throw ApiException(
            "UNAUTHORIZED",
            "请先登录",
            401,
            null
        )
        request.header("Authorization", "Bearer $accessToken")
        request.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(request)
    }
    request.attachSupportDeviceContext(transport.deviceContextProvider)
    val builtRequest = request
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Only protected writes are blocked offline, and only when recovery exists; paths ending in
    // /resolve are exempt.
    if (
        isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(builtRequest.method, builtRequest.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !builtRequest.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            "ONLINE_NETWORK_REQUIRED",
            "网络不可用，暂时不能提交业务",
            409,
            null
        )
    }
    val imageStage = ImageTransferProgress.stage(builtRequest.url.encodedPath)
    val imageToken = imageStage?.let(ImageTransferProgress::begin)
    return try {
        val response = if (isProtected && transport.onlineRecovery != null) {
            // Recovery stores refreshed tokens through the save callback and sends retries through
            // the same buffered path.
            transport.onlineRecovery!!.executeHttp(
                builtRequest,
                ApiEnvelopeDecoder(transport, typeOf<JsonElement>()),
                { retriedRequest -> transport.executeBufferedWithReadRetry(retriedRequest) }
            )
        } else {
            transport.executeBufferedWithReadRetry(builtRequest)
        }
        if (!response.isSuccessful) {
            // An unparsable error body falls back to generic values, e.g. an HTML 503 becomes code
            // "HTTP_503".
            val error = runCatching {
                transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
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
                retryAfterMillis = response.retryAfterMillis
            )
        }
        try {
            transport.json.decodeFromString<ApiEnvelope<T>>(response.body).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // The lock endpoint's own interlock error does not reject the window token.
        if (
            error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !builtRequest.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            transport.cancellationBoundary?.rejected(paymentIdentity, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // Rethrows CancellationException if the coroutine was cancelled, so cancellation is not
        // reported as a network failure.
        ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(imageToken)
    }
}
