/*
 * Sends one customer delivery order preview request and turns the HTTP outcome into either the
 * decoded order info or a typed exception. For protected requests it first opens a cancellation
 * attempt, then attaches the stored bearer token and payment interlock headers; device context and
 * fixed headers are added for every request before it is built. Protected calls go through the
 * online recovery wrapper when one is configured, and all others use the buffered transport
 * directly. Failures surface as ApiException, ApiResponseException or ApiNetworkException, and any
 * image transfer progress begun before the try is ended in the finally block.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

suspend fun executeCustomerDeliveryOrderPreview(
    scope: CoroutineScope,
    protectedRequest: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): CustomerDeliveryOrderInfo {
    // The attempt is keyed on the URL path before any headers are added. It is null for
    // unprotected requests or when no boundary exists, and it is handed back to the boundary if
    // the call is rejected.
    val cancellationAttempt = if (protectedRequest) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (protectedRequest) {
        // A missing token fails with status 401 before any network traffic.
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
    // While offline, protected non-read requests are refused with 409, but only when online
    // recovery is configured and the path does not end in "/resolve".
    if (
        protectedRequest &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val transferProgress = ImageTransferProgress.stage(request.url.encodedPath)
        ?.let(ImageTransferProgress::begin)
    try {
        val response = if (protectedRequest && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<CustomerDeliveryOrderInfo>()),
                ReadRetryExecutor(transport),
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            // Only the envelope's data is returned. A malformed body becomes ApiResponseException,
            // which the later catch rethrows untouched.
            return try {
                transport.json.decodeFromString<ApiEnvelope<CustomerDeliveryOrderInfo>>(response.body).data
            } catch (e: SerializationException) {
                throw ApiResponseException(e)
            }
        }
        // An unparsable error body falls back to code "HTTP_<status>" and a generic message, for
        // example "HTTP_502".
        val errorBody = runCatching {
            transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
        }.getOrNull()
        throw ApiException(
            code = errorBody?.error?.code ?: "HTTP_${response.code}",
            message = errorBody?.error?.message ?: "服务器返回异常结果",
            statusCode = response.code,
            requestId = errorBody?.requestId ?: response.requestId,
            openTaskCount = errorBody?.error?.details?.openTaskCount,
            paymentMethod = errorBody?.error?.details?.paymentMethod,
            requiredAmount = errorBody?.error?.details?.requiredAmount,
            availableAmount = errorBody?.error?.details?.availableAmount,
            retryAfterMillis = response.retryAfterMillis,
        )
    } catch (e: ApiException) {
        // A busy or lost interlock rejects the payment window token, except on the lock request
        // itself.
        if (e.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
            PaymentWindowToken.reject()
        }
        if (protectedRequest) {
            transport.cancellationBoundary?.rejected(cancellationAttempt, e)
        }
        throw e
    } catch (e: ApiResponseException) {
        throw e
    } catch (e: IOException) {
        // A cancelled coroutine surfaces its cancellation instead of a network error.
        scope.coroutineContext.ensureActive()
        throw ApiNetworkException(e)
    } finally {
        ImageTransferProgress.end(transferProgress)
    }
}
