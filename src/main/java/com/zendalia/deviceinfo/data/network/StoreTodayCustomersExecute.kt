/*
 * Fetches today's customers through EggApiTransport and decodes the enveloped payload. Protected
 * calls first register with the cancellation boundary, then get a bearer token and a
 * payment-window binding. They can also be refused offline before any I/O happens. When online
 * recovery exists, protected calls run through its executeHttp; all other calls use buffered read
 * retry. Every failure leaves as ApiException, ApiResponseException or ApiNetworkException, and
 * the image-transfer stage is always closed in finally.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

/** 执行今日顾客请求并保留归一错误语义。 */
internal suspend inline fun storeTodayCustomersExecute(
    scope: CoroutineScope,
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder
): StoreTodayCustomersPayload {
    // builder.build() here only reads the encoded path. The returned identity is handed to
    // rejected() later if an ApiException escapes.
    val cancellationIdentity = if (isProtected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (isProtected) {
        // A missing token fails at once with 401 UNAUTHORIZED, before any header is added or the
        // network is touched.
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(transport.deviceContextProvider)
    val built = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // The refusal needs all of these: a protected call, configured recovery, a request that
    // isBusinessReadRequest rejects, no network, and a path not ending in /resolve. A read or a
    // /resolve call still proceeds offline.
    if (isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(built.method, built.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !built.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            "ONLINE_NETWORK_REQUIRED",
            "网络不可用，暂时不能提交业务",
            409
        )
    }
    val progressStage = ImageTransferProgress.stage(built.url.encodedPath)
    // begin runs only when stage() finds a stage. The possibly null result is still passed to end
    // in finally.
    val transferStage = progressStage?.let(ImageTransferProgress::begin)
    try {
        val response = if (isProtected && transport.onlineRecovery != null) {
            // Recovery gets the same envelope decoder, plus a fallback that performs the real
            // buffered execution.
            transport.onlineRecovery!!.executeHttp(
                built,
                { body ->
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(StoreTodayCustomersPayload.serializer()),
                        body
                    ).data
                },
                { transport.executeBufferedWithReadRetry(it) }
            )
        } else {
            transport.executeBufferedWithReadRetry(built)
        }
        if (response.isSuccessful) {
            try {
                return transport.json.decodeFromString(
                    ApiEnvelope.serializer(StoreTodayCustomersPayload.serializer()),
                    response.body
                ).data
            } catch (error: SerializationException) {
                // A malformed success body becomes ApiResponseException, which the catch below
                // rethrows unchanged.
                throw ApiResponseException(error)
            }
        }
        // Parsing the error body is best effort. On failure the code falls back to, for example,
        // HTTP_503 with a generic message, and requestId comes from the response itself.
        val errorEnvelope = runCatching {
            transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
        }.getOrNull()
        val code = errorEnvelope?.error?.code ?: "HTTP_${response.code}"
        val message = errorEnvelope?.error?.message ?: "服务器返回异常结果"
        val requestId = errorEnvelope?.requestId ?: response.requestId
        val details = errorEnvelope?.error?.details
        throw ApiException(
            code,
            message,
            response.code,
            requestId,
            details?.openTaskCount,
            details?.paymentMethod,
            details?.requiredAmount,
            details?.availableAmount,
            response.retryAfterMillis
        )
    } catch (error: ApiException) {
        // Busy or lost interlock errors reject the payment window token, except when the failing
        // call is the purchase-payment-lock endpoint itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !built.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, ensureActive throws cancellation instead of a network
        // error.
        scope.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(transferStage)
    }
}
