/*
 * Sends a prepared HTTP request through the transport and decodes the enveloped JSON reply into T.
 * Protected calls first notify the cancellation boundary, then get a bearer token and
 * payment-window binding, and are refused while offline when online recovery is configured.
 * Responses come from online recovery when present, otherwise straight from the buffered executor.
 * Failures leave as ApiException, ApiResponseException or ApiNetworkException, and image-transfer
 * progress is ended on every path.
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

internal suspend inline fun <reified T> CoroutineScope.removeEmployeeFromListPost(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): T {
    // The boundary sees the path from a preliminary build before auth headers are added; its token
    // is kept so rejected() can be given it later.
    val cancellationToken = if (isProtected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (isProtected) {
        // A missing stored token stops the call with a 401 before any network work.
        val token = requireNotNull(transport.tokenStore.load()) {
            throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        }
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
    // The offline refusal covers only protected calls with online recovery, skips requests that
    // isBusinessReadRequest accepts, and skips paths ending in "/resolve".
    if (
        isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            code = "ONLINE_NETWORK_REQUIRED",
            message = "网络不可用，暂时不能提交业务",
            statusCode = 409,
            requestId = null,
        )
    }
    // The stage is null for paths with no image-transfer stage, so progressToken is then null too.
    val progressStage = ImageTransferProgress.stage(request.url.encodedPath)
    val progressToken = progressStage?.let(ImageTransferProgress::begin)
    try {
        val response = if (isProtected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<JsonElement>()),
            ) { protectedRequest ->
                transport.executeBufferedWithReadRetry(protectedRequest)
            }
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // An undecodable error body falls back to defaults, so a 503 with plain text yields
            // code "HTTP_503" and the response's own requestId.
            val error = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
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
                retryAfterMillis = response.retryAfterMillis,
            )
        }
        return try {
            transport.json.decodeFromString(
                ApiEnvelope.serializer(kotlinx.serialization.serializer<T>()),
                response.body,
            ).data
        } catch (exception: SerializationException) {
            throw ApiResponseException(exception)
        }
    } catch (exception: ApiException) {
        // The payment window is rejected on interlock errors, except when the failing request is
        // the lock request itself.
        if (
            exception.code in setOf(
                "PAYMENT_INTERLOCK_BUSY",
                "PAYMENT_INTERLOCK_LOST",
            ) &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            transport.cancellationBoundary?.rejected(cancellationToken, exception)
        }
        throw exception
    } catch (exception: ApiResponseException) {
        // Malformed responses are passed on as they are, not as network failures.
        throw exception
    } catch (exception: IOException) {
        // If the coroutine was cancelled, this throws cancellation instead of reporting a network
        // failure.
        coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        // This also runs when progressToken is null or decoding failed.
        ImageTransferProgress.end(progressToken)
    }
}
