/*
 * Performs one HTTP call for the operating-loss context and turns the outcome into either the
 * decoded data or a typed exception. Protected calls first take a cancellation identity, then get
 * bearer and protocol headers and a payment-window binding. They are sent through the
 * online-recovery wrapper when one is configured; everything else goes straight to
 * executeBufferedWithReadRetry. Failed responses become ApiException, undecodable bodies
 * ApiResponseException, and I/O failures ApiNetworkException. An image-transfer progress key
 * opened before sending is always closed in finally.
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
 * Loads the operating-loss context with employee authorization,
 * payment-window binding and device context.
 */
internal suspend fun CoroutineScope.executeOperatingLossContext(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): OperatingLossContext {
    // The identity is taken from the path before any headers are added and is handed back to
    // rejected when an ApiException occurs, so both calls refer to the same request.
    val cancellationIdentity = if (isProtected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (isProtected) {
        // Without a stored token this throws a 401 before anything is sent; beforeRequest has
        // already run, and the throw sits outside the try, so rejected is not called.
        val token = transport.tokenStore.load() ?: throw ApiException(
            code = "UNAUTHORIZED",
            message = "请先登录",
            statusCode = 401,
            requestId = null,
        )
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
    // The offline gate only applies to protected, recovery-enabled requests that are not business
    // reads and whose path does not end in /resolve; for example, a protected POST while offline
    // fails with a 409 without being sent.
    if (isProtected &&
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
    // When stage returns null for the path, operationKey stays null and end receives null.
    val operationKey = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
    try {
        val response = if (isProtected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<OperatingLossContext>()),
            ) { recoveryRequest ->
                transport.executeBufferedWithReadRetry(recoveryRequest)
            }
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // runCatching keeps a malformed error body from hiding the HTTP failure; for example,
            // a 502 with an HTML body yields code HTTP_502, the generic message and the response's
            // own requestId.
            val decodedError = runCatching {
                transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
            }.getOrNull()
            throw ApiException(
                code = decodedError?.error?.code ?: "HTTP_${response.code}",
                message = decodedError?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = decodedError?.requestId ?: response.requestId,
                openTaskCount = decodedError?.error?.details?.openTaskCount,
                paymentMethod = decodedError?.error?.details?.paymentMethod,
                requiredAmount = decodedError?.error?.details?.requiredAmount,
                availableAmount = decodedError?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis,
            )
        }
        return try {
            transport.json
                .decodeFromString(
                    ApiEnvelope.serializer(OperatingLossContext.serializer()),
                    response.body,
                )
                .data
        } catch (cause: SerializationException) {
            throw ApiResponseException(cause)
        }
    } catch (cause: ApiException) {
        // A busy or lost interlock discards the payment-window token, except when the failing call
        // is the lock purchase itself.
        if (cause.code in setOf(
                "PAYMENT_INTERLOCK_BUSY",
                "PAYMENT_INTERLOCK_LOST",
            ) &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            transport.cancellationBoundary?.rejected(cancellationIdentity, cause)
        }
        throw cause
    } catch (cause: ApiResponseException) {
        // Catch order makes this exception propagate unchanged and never reach the IOException
        // branch.
        throw cause
    } catch (cause: IOException) {
        // If the coroutine was cancelled, ensureActive throws cancellation instead of reporting a
        // network error.
        coroutineContext.ensureActive()
        throw ApiNetworkException(cause)
    } finally {
        ImageTransferProgress.end(operationKey)
    }
}
