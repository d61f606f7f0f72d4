/*
 * Sends one store-job-employee request and returns its decoded StoreJobEmployeeStatePayload.
 * Protected requests pass a cancellation boundary, get the stored bearer token and a
 * payment-window binding, and are refused while offline unless they are reads or resolve calls;
 * they then run through online recovery with status and recovery handlers. Other requests use
 * buffered execution with read retry. Failure bodies become ApiException with the server's
 * details, which may drop the payment window token and notify the cancellation boundary before
 * being rethrown.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import java.io.IOException
import okhttp3.Request

internal suspend fun CoroutineScope.executeStoreJobEmployees(
    protectedRequest: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): StoreJobEmployeeStatePayload {
    // The identity comes from the URL path before any headers are added, and it is handed back to
    // the boundary only when the request fails with ApiException.
    val identity = if (protectedRequest)
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    else
        null
    if (protectedRequest) {
        // A missing token fails with a 401 UNAUTHORIZED before any network call is made.
        val accessToken = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $accessToken")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // The offline block needs online recovery to be configured; a protected write whose path ends
    // in "/resolve" still goes ahead without network.
    if (
        protectedRequest &&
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
    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    // Progress starts only when the path maps to an image stage; otherwise the finally block ends
    // a null transfer.
    val imageTransfer = imageStage?.let(ImageTransferProgress::begin)
    try {
        val response = if (protectedRequest && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<StoreJobEmployeeStatePayload>()),
                ReadRetryExecutor(transport),
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        val json = transport.json
        val body = response.body

        if (response.isSuccessful) {
            return try {
                json.decodeFromString(
                    ApiEnvelope.serializer(StoreJobEmployeeStatePayload.serializer()),
                    body,
                ).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        }

        // If the error body does not parse, a 502 becomes code "HTTP_502" with a generic message.
        val errorEnvelope = runCatching {
            json.decodeFromString(ApiErrorEnvelope.serializer(), body)
        }.getOrNull()
        val code = errorEnvelope?.error?.code ?: "HTTP_${response.code}"
        val message = errorEnvelope?.error?.message ?: "服务器返回异常结果"
        throw ApiException(
            code,
            message,
            response.code,
            errorEnvelope?.requestId ?: response.requestId,
            errorEnvelope?.error?.details?.openTaskCount,
            errorEnvelope?.error?.details?.paymentMethod,
            errorEnvelope?.error?.details?.requiredAmount,
            errorEnvelope?.error?.details?.availableAmount,
            response.retryAfterMillis,
        )
    } catch (error: ApiException) {
        // Interlock busy or lost errors discard the payment window token, except on the lock
        // request itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protectedRequest) {
            transport.cancellationBoundary?.rejected(identity, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        // Decoding failures pass through unchanged instead of being treated as network errors.
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws CancellationException, so cancellation is
        // not reported as a network failure.
        this.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(imageTransfer)
    }
}
