/*
 * Sends one API request and returns the `EmployeeTaskStatistics` taken from the `data` field of
 * the response envelope. Protected calls first register with the cancellation boundary. They then
 * add the bearer token and payment-interlock headers, go through `onlineRecovery` when it is
 * present, and refuse non-read requests while offline. A non-2xx response becomes an
 * `ApiException` built from the error envelope or the HTTP code. A body that fails to decode
 * becomes an `ApiResponseException`, and an I/O failure becomes an `ApiNetworkException`. Any
 * image-transfer progress that was begun is ended in `finally` on every path.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.executeStatistics(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): EmployeeTaskStatistics {
    // The path comes from a throwaway build taken before any auth headers exist. The value is null
    // for unprotected calls or when no boundary is set, and it is later passed to `rejected` on
    // failure.
    val cancellationIdentity =
        if (isProtected)
            transport.cancellationBoundary?.beforeRequest(
                builder.build().url.encodedPath,
            )
        else null
    if (isProtected) {
        val token =
            transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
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
    // The offline guard applies only when `onlineRecovery` is configured. Business read requests
    // and paths ending in "/resolve" still proceed.
    if (
        isProtected &&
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
    // This is null for paths that have no image stage, and it is still passed to `end` in
    // `finally`.
    val imageTransferId =
        ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
    return try {
        try {
            val httpResponse =
                if (isProtected && transport.onlineRecovery != null)
                    transport.onlineRecovery!!.executeHttp(
                        request,
                        ApiEnvelopeDecoder(transport, typeOf<EmployeeTaskStatistics>()),
                        ReadRetryExecutor(transport),
                    )
                else
                    transport.executeBufferedWithReadRetry(request)
            if (!httpResponse.isSuccessful) {
                // `runCatching` handles a non-JSON error body: a 502 with an HTML body gives code
                // "HTTP_502" and the `requestId` from the response itself.
                val apiError =
                    runCatching {
                        transport.json.decodeFromString(
                            ApiErrorEnvelope.serializer(),
                            httpResponse.body,
                        )
                    }.getOrNull()
                throw ApiException(
                    code = apiError?.error?.code ?: "HTTP_${httpResponse.code}",
                    message = apiError?.error?.message ?: "服务器返回异常结果",
                    statusCode = httpResponse.code,
                    requestId = apiError?.requestId ?: httpResponse.requestId,
                    openTaskCount = apiError?.error?.details?.openTaskCount,
                    paymentMethod = apiError?.error?.details?.paymentMethod,
                    requiredAmount = apiError?.error?.details?.requiredAmount,
                    availableAmount = apiError?.error?.details?.availableAmount,
                    retryAfterMillis = httpResponse.retryAfterMillis,
                )
            }
            try {
                // This return leaves the function directly, and the outer `finally` still runs.
                return transport.json.decodeFromString(
                    ApiEnvelope.serializer(EmployeeTaskStatistics.serializer()),
                    httpResponse.body,
                ).data
            } catch (failure: SerializationException) {
                throw ApiResponseException(failure)
            }
        } catch (failure: ApiException) {
            // A busy or lost interlock drops the payment window token, unless the failing request
            // was the lock request itself.
            if (
                failure.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                    !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) {
                transport.cancellationBoundary
                    ?.rejected(cancellationIdentity, failure)
            }
            throw failure
        } catch (failure: ApiResponseException) {
            // It is rethrown unchanged so the `IOException` branch below never wraps it.
            throw failure
        } catch (failure: IOException) {
            // A cancelled coroutine throws `CancellationException` here instead of reporting a
            // network failure.
            this.coroutineContext.ensureActive()
            throw ApiNetworkException(failure)
        }
    } finally {
        ImageTransferProgress.end(imageTransferId)
    }
}
