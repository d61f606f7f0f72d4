/*
 * Sends one prepared request to the API and decodes a RechargeEvidenceFilePayload from the JSON
 * success envelope. Protected calls first register with the cancellation boundary, then get the
 * bearer token and payment-interlock headers. They are also refused while offline unless exempt.
 * The request then runs through onlineRecovery when present, otherwise through the buffered
 * read-retry call. Failures surface as ApiException carrying server error details,
 * ApiResponseException for undecodable bodies, or ApiNetworkException for I/O errors.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun EggApiTransport.confirmPrinterLogoPost(
    protected: Boolean,
    builder: Request.Builder,
): RechargeEvidenceFilePayload {
    // The identity is taken from the path before any headers are added. It is null for unprotected
    // calls or when no boundary is set, and is handed back to the boundary if the call is
    // rejected.
    val cancellationIdentity = if (protected) {
        cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (protected) {
        // A missing token fails with 401 before anything is sent.
        val token = tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // The offline check applies only to protected calls that have onlineRecovery. Requests classed
    // as business reads and paths ending in /resolve still go out.
    if (
        protected &&
        onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val stage = ImageTransferProgress.stage(request.url.encodedPath)
    // A token exists only when the path maps to a transfer stage. The finally block passes it to
    // end on every outcome.
    val progressToken = if (stage != null) ImageTransferProgress.begin(stage) else null
    return try {
        val response = if (protected && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(this@confirmPrinterLogoPost, typeOf<RechargeEvidenceFilePayload>()),
                { executeBufferedWithReadRetry(it) },
            )
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            try {
                json.decodeFromString(ApiEnvelope.serializer(RechargeEvidenceFilePayload.serializer()), response.body).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        } else {
            // Parse failures are dropped, so every field falls back. For example, a 503 with a
            // non-JSON body yields code HTTP_503 and the generic message.
            val errorBody = runCatching {
                json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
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
        }
    } catch (exception: ApiException) {
        // A busy or lost interlock rejects the payment window token, except when the failing
        // request was the lock request itself.
        if (exception.code in setOf(
                "PAYMENT_INTERLOCK_BUSY",
                "PAYMENT_INTERLOCK_LOST",
            ) && !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protected) {
            cancellationBoundary?.rejected(cancellationIdentity, exception)
        }
        throw exception
    } catch (exception: ApiResponseException) {
        // Rethrown as-is so it is not wrapped as a network failure below
        throw exception
    } catch (exception: IOException) {
        // If the coroutine was cancelled, this throws its cancellation instead of reporting a
        // network failure.
        currentCoroutineContext().ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(progressToken)
    }
}
