/*
 * Sends one request from a caller's Request.Builder and decodes the server's envelope into a
 * TrackingAck. The extension wrapper opens a coroutine scope and hands off to the scope-receiver
 * overload. For protected calls, that overload registers with the cancellation boundary and adds
 * bearer auth and the payment-window binding, then attaches device context and fixed headers.
 * Protected calls go through online recovery when it is configured; otherwise a buffered,
 * read-retrying executor runs. Failures surface as ApiException, ApiResponseException or
 * ApiNetworkException, and image-progress tracking is closed on every path.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.tracking.TrackingAck
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

/**
 * Opens a child scope so the inner overload can check cancellation through coroutineContext when
 * an IO error arrives.
 */
private suspend fun EggApiTransport.postTelemetry(
    authenticated: Boolean,
    builder: Request.Builder,
): TrackingAck = coroutineScope {
    postTelemetry(
        protected = authenticated,
        transport = this@postTelemetry,
        builder = builder
    )
}

private suspend fun CoroutineScope.postTelemetry(
    protected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): TrackingAck {
    // The boundary sees the path before auth headers are added, and the identity it returns is
    // handed back on rejection below. Unprotected requests get null and never reach the boundary.
    val cancellationIdentity = if (protected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (protected) {
        // A missing token fails with a 401 ApiException before any network call. This throw sits
        // outside the try, so the boundary is not told of it.
        builder.header("Authorization", "Bearer ${transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)}")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Protected writes are refused with 409 while offline, but only when online recovery exists.
    // Read requests and paths ending in "/resolve" pass through.
    if (protected && transport.onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    // Tracking begins only when the path maps to a stage. A null token is still passed to end in
    // finally.
    val progressStage = ImageTransferProgress.stage(request.url.encodedPath)
    val progressToken = progressStage?.let(ImageTransferProgress::begin)
    return try {
        val response = if (protected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                { body -> transport.json.decodeFromString(ApiEnvelope.serializer(TrackingAck.serializer()), body).data },
                { retryRequest -> transport.executeBufferedWithReadRetry(retryRequest) },
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        // A decode failure on a success body becomes ApiResponseException, which the later catch
        // rethrows unchanged.
        if (response.isSuccessful) {
            try {
                transport.json.decodeFromString(ApiEnvelope.serializer(TrackingAck.serializer()), response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } else {
            // An unparseable error body falls back to code "HTTP_<status>", for example HTTP_502,
            // along with a generic message and the response's own request id.
            val error = runCatching { transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body) }.getOrNull()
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
        }
    } catch (throwable: ApiException) {
        // Interlock errors reject the payment window token, except when the failing call is the
        // lock endpoint itself.
        if (throwable.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
            PaymentWindowToken.reject()
        }
        if (protected) {
            transport.cancellationBoundary?.rejected(cancellationIdentity, throwable)
        }
        throw throwable
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // Rethrows cancellation if the coroutine was cancelled, so only failures in a live
        // coroutine become ApiNetworkException.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(progressToken)
    }
}
