/*
 * Sends one HTTP request that the caller built and decodes a successful body into a
 * StoreCustomerGroupPayload. Protected calls first register the path with the cancellation
 * boundary, then attach a bearer token and the payment-window binding, and may be routed through
 * online recovery. A non-success response becomes an ApiException built from the error envelope,
 * and an undecodable success body becomes an ApiResponseException. An IOException becomes an
 * ApiNetworkException only if the coroutine is still active. Any image-transfer progress started
 * from the path is ended in every case.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.removeStoreCustomerGroupDelete(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): StoreCustomerGroupPayload {
    // The identity is captured before any headers are added so the same value can be passed to
    // rejected() if an ApiException follows; it stays null for unprotected calls.
    val identity = if (isProtected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (isProtected) {
        // A missing token fails with status 401 before any network work. Because this throw sits
        // outside the try, rejected() is not called for it.
        val token = transport.tokenStore.load()
            ?: throw ApiException(code = "UNAUTHORIZED", message = "请先登录", statusCode = 401)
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
    // Protected non-read calls are refused while offline when online recovery is configured.
    // Business reads and paths ending in /resolve still go out.
    if (
        isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", statusCode = 409)
    }
    val imageTransferStage = ImageTransferProgress.stage(request.url.encodedPath)
    // begin runs only when the path maps to a stage; otherwise the id is null, and end receives
    // that null in finally.
    val imageTransferId = imageTransferStage?.let(ImageTransferProgress::begin)
    try {
        val response = if (isProtected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<StoreCustomerGroupPayload>()),
            ) { executable ->
                transport.executeBufferedWithReadRetry(
                    executable,
                )
            }
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // A body that does not decode as an error envelope falls back to a code such as
            // HTTP_500 and to the response's own requestId.
            val envelope = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            throw ApiException(
                code = envelope?.error?.code ?: "HTTP_${response.code}",
                message = envelope?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = envelope?.requestId ?: response.requestId,
                openTaskCount = envelope?.error?.details?.openTaskCount,
                paymentMethod = envelope?.error?.details?.paymentMethod,
                requiredAmount = envelope?.error?.details?.requiredAmount,
                availableAmount = envelope?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis,
            )
        }
        return try {
        transport.json.decodeFromString(ApiEnvelope.serializer(StoreCustomerGroupPayload.serializer()), response.body).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // Interlock busy or lost errors reset the payment window token, except when the failing
        // call is the lock endpoint itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
            PaymentWindowToken.reject()
        }
        if (isProtected) transport.cancellationBoundary?.rejected(identity, error)
        throw error
    } catch (error: ApiResponseException) {
        // Decoding failures are rethrown unchanged and do not reach the cancellation boundary.
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, ensureActive throws a CancellationException, so a
        // cancelled call is not reported as a network failure.
        this.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(imageTransferId)
    }
}
