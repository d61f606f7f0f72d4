/*
 * Sends one request for a page of delivery collections and returns the decoded
 * DeliveryCollectionPagePayload. Protected calls first register with the cancellation boundary,
 * add the stored token and payment-window binding, and are refused offline unless they are reads.
 * Online recovery sends protected requests; the buffered read retry sends the rest. Failures
 * become ApiException from the error envelope or status, and image transfer progress always ends
 * in finally.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

suspend fun EggApiTransport.deliveryCollectionsExecute(
    scope: CoroutineScope,
    isProtected: Boolean,
    builder: Request.Builder,
): DeliveryCollectionPagePayload {
    // The identity is taken before any headers are added; it is handed back to rejected() if an
    // ApiException follows.
    val cancellationIdentity: CancellationNetworkIdentity? = if (
        isProtected
    ) {
        cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (isProtected) {
        // A missing token throws here, before the try block, so the cancellation boundary is not
        // told of it.
        val accessToken = tokenStore.load() ?: throw ApiException(
            "UNAUTHORIZED",
            "请先登录",
            401,
            null,
        )
        builder.header("Authorization", "Bearer $accessToken")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    builder.attachSupportDeviceContext(deviceContextProvider)
    builder.header("Accept", "application/json")
    builder.header("X-Employee-Access-Protocol", "1")
    builder.header("Cache-Control", "no-store")
    val request = builder.build()
    val requestPath = request.url.encodedPath
    // Only protected non-read submissions are blocked offline; business reads and paths ending in
    // /resolve still go out.
    if (
        isProtected &&
        onlineRecovery != null &&
        !isBusinessReadRequest(request.method, requestPath) &&
        !OnlineNetworkState.available.value &&
        !requestPath.endsWith("/resolve")
    ) {
        throw ApiException(
            "ONLINE_NETWORK_REQUIRED",
            "网络不可用，暂时不能提交业务",
            409,
            null,
        )
    }
    val imageTransfer = ImageTransferProgress.stage(requestPath)
        ?.let(ImageTransferProgress::begin)
    return try {
        // Without online recovery, or for unprotected requests, the buffered read retry sends the
        // request.
        val response = onlineRecovery?.takeIf { isProtected }?.executeHttp(
            request,
            ApiEnvelopeDecoder(this@deliveryCollectionsExecute, typeOf<DeliveryCollectionPagePayload>()),
            ReadRetryExecutor(this@deliveryCollectionsExecute),
        ) ?: executeBufferedWithReadRetry(request)
        if (response.isSuccessful) {
            try {
                json.decodeFromString(
                    ApiEnvelope.serializer(DeliveryCollectionPagePayload.serializer()),
                    response.body,
                ).data
            } catch (cause: SerializationException) {
                throw ApiResponseException(cause)
            }
        } else {
            // An unparseable error body gives null, so the code becomes HTTP_<status>, e.g.
            // HTTP_503, with the response's own request id.
            val error = runCatching {
                json.decodeFromString(
                    ApiErrorEnvelope.serializer(),
                    response.body,
                )
            }.getOrNull()
            val apiError = error?.error
            val details = apiError?.details
            throw ApiException(
                apiError?.code ?: "HTTP_${response.code}",
                apiError?.message ?: "服务器返回异常结果",
                response.code,
                error?.requestId ?: response.requestId,
                details?.openTaskCount,
                details?.paymentMethod,
                details?.requiredAmount,
                details?.availableAmount,
                response.retryAfterMillis,
            )
        }
    } catch (cause: ApiException) {
        // The lock endpoint is excluded, so its own interlock errors leave the window token alone.
        if (
            cause.code in setOf(
                "PAYMENT_INTERLOCK_BUSY",
                "PAYMENT_INTERLOCK_LOST",
            ) && !requestPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            cancellationBoundary?.rejected(cancellationIdentity, cause)
        }
        throw cause
    } catch (cause: ApiResponseException) {
        // Response parse failures are passed on without wrapping.
        throw cause
    } catch (cause: IOException) {
        // Throws cancellation instead if the scope was cancelled, so a cancel-caused IOException
        // is not reported as a network failure.
        scope.coroutineContext.ensureActive()
        throw ApiNetworkException(cause)
    } finally {
        ImageTransferProgress.end(imageTransfer)
    }
}
