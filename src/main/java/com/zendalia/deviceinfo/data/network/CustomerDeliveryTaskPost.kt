/*
 * Sends one API call whose success body decodes to a CustomerDeliveryTaskPayload, and turns every
 * outcome into either that payload or an ApiException, ApiResponseException or
 * ApiNetworkException. Protected calls register with the cancellation boundary, attach the bearer
 * token and payment-window headers, and go through online recovery when it is configured.
 * Unprotected calls go straight to the buffered transport with read retry. On any ApiException,
 * the payment window token and the cancellation boundary learn of the rejection before it is
 * rethrown. Image transfer progress begins before sending and always ends in finally.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request

internal suspend inline fun CoroutineScope.customerDeliveryTaskPost(
    transport: EggApiTransport,
    isProtected: Boolean,
    builder: Request.Builder,
): CustomerDeliveryTaskPayload {
    // The boundary sees the path before any headers are added, and the identity it returns is
    // later passed to rejected so the failure can be matched to this call.
    val cancellationIdentity = if (isProtected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (isProtected) {
        // A missing token fails before any network use, with a 401-shaped ApiException.
        val accessToken = transport.tokenStore.load() ?: throw ApiException(
            code = "UNAUTHORIZED",
            message = "请先登录",
            statusCode = 401,
            requestId = null,
        )
        builder.header("Authorization", "Bearer $accessToken")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // When recovery is configured, protected write calls are refused while offline, but business
    // reads and paths ending in /resolve still go out.
    if (
        isProtected
        && transport.onlineRecovery != null
        && !isBusinessReadRequest(request.method, request.url.encodedPath)
        && !OnlineNetworkState.available.value
        && !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            code = "ONLINE_NETWORK_REQUIRED",
            message = "网络不可用，暂时不能提交业务",
            statusCode = 409,
            requestId = null,
        )
    }
    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    val imageTransfer = imageStage?.let(ImageTransferProgress::begin)
    try {
        val recovery = transport.onlineRecovery
        val response = if (isProtected && recovery != null) {
            recovery.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<CustomerDeliveryTaskPayload>()),
                ReadRetryExecutor(transport),
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            return try {
                transport.json.decodeFromString<ApiEnvelope<CustomerDeliveryTaskPayload>>(response.body).data
            } catch (cause: SerializationException) {
                throw ApiResponseException(cause)
            }
        }
        // A body that is not an error envelope yields null, so the fields fall back to HTTP_<code>
        // and the response's own requestId. For example, a 502 with an HTML body gives code
        // HTTP_502.
        val error = runCatching {
            transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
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
    } catch (cause: ApiException) {
        // An interlock busy or lost error on any path except /purchase-payment-lock rejects the
        // payment window token.
        if (
            cause.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST")
            && !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            transport.cancellationBoundary?.rejected(cancellationIdentity, cause)
        }
        throw cause
    } catch (cause: ApiResponseException) {
        throw cause
    } catch (cause: IOException) {
        // If the coroutine was cancelled, ensureActive throws its cancellation instead of this
        // being reported as a network error.
        coroutineContext.ensureActive()
        throw ApiNetworkException(cause)
    } finally {
        // This runs on every exit, and imageTransfer is null for paths that have no image stage.
        ImageTransferProgress.end(imageTransfer)
    }
}
