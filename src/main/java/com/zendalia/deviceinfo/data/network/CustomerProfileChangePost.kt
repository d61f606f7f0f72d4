/*
 * Sends one caller-built request and decodes a customer profile change payload from its JSON
 * envelope. Protected calls first report the path to the cancellation boundary, then need a stored
 * token and get auth and interlock headers before the shared headers are set. Protected calls use
 * online recovery when it exists, and all others use buffered execution with read retry. Failures
 * surface as ApiException, ApiResponseException or ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.customerProfileChangePost(
    protected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder
): CustomerProfileChangePayload {
    // Unprotected calls never consult the boundary, so their identity stays null.
    val cancellationIdentity = if (protected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    // With no stored token the call fails as a 401 before any header is added or the network is
    // used.
    if (protected) {
        val token = transport.tokenStore.load()
            ?: throw ApiException(code = "UNAUTHORIZED", message = "请先登录", statusCode = 401, requestId = null)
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
    // Protected non-read calls are blocked offline only when online recovery is configured, and
    // paths ending in /resolve still pass.
    if (protected && transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            code = "ONLINE_NETWORK_REQUIRED",
            message = "网络不可用，暂时不能提交业务",
            statusCode = 409,
            requestId = null
        )
    }
    val imageTransferStage = ImageTransferProgress.stage(request.url.encodedPath)
    // A token exists only when the path maps to a transfer stage, and the finally block always
    // ends it.
    val imageTransferToken = imageTransferStage?.let(ImageTransferProgress::begin)
    try {
        val response = if (protected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<CustomerProfileChangePayload>()),
                ReadRetryExecutor(transport)
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // A body that is not an error envelope gives null here, so a plain-text 502 becomes
            // code HTTP_502 with the response's own request id.
            val error = runCatching {
                transport.json.decodeFromString(
                    ApiErrorEnvelope.serializer(),
                    response.body
                )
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
        // Malformed JSON in a successful response is wrapped as ApiResponseException.
        return try {
            transport.json.decodeFromString(
                ApiEnvelope.serializer(CustomerProfileChangePayload.serializer()),
                response.body
            ).data
        } catch (exception: SerializationException) {
            throw ApiResponseException(exception)
        }
    } catch (exception: ApiException) {
        // A busy or lost interlock rejects the payment window token, except on the lock request
        // itself.
        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protected) {
            // The boundary gets the identity captured before the request was built.
            transport.cancellationBoundary?.rejected(cancellationIdentity, exception)
        }
        throw exception
    } catch (exception: ApiResponseException) {
        throw exception
    } catch (exception: IOException) {
        // A cancelled coroutine throws cancellation here instead of a network error.
        this.coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(imageTransferToken)
    }
}
