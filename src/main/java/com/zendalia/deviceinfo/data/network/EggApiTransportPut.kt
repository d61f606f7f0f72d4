/*
 * Sends a PUT request through the transport and decodes the data field of the JSON envelope as T.
 * For protected calls it first notifies the cancellation boundary and adds the stored bearer token
 * and payment-interlock headers. It also refuses non-read writes while offline, unless the path
 * ends in /resolve. The request then runs either through the online recovery executor or as a
 * buffered call with read retry. Non-success statuses become an ApiException built from the error
 * envelope, and image transfer progress is ended in finally on every path.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request

internal suspend inline fun <reified T> EggApiTransport.put(
    builder: Request.Builder,
    protected: Boolean = false,
): T = coroutineScope {
    // The intent is captured before any headers are added, and is passed back to the boundary only
    // when an ApiException aborts a protected call.
    val cancellationIntent = if (protected) {
        cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (protected) {
        // A missing token fails fast with a 401 before any network work starts.
        val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, deviceContextProvider)
    val request = builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    if (protected && onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val progressStage = ImageTransferProgress.stage(request.url.encodedPath)
    val progressOperation = progressStage?.let(ImageTransferProgress::begin)
    try {
        val response = if (protected && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(
                request,
                // Decodes a recovered response body as the expected envelope.
                { json.decodeFromString<ApiEnvelope<T>>(it).data },
                { executeBufferedWithReadRetry(it) },
            )
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // A body that is not a valid error envelope falls back to a code such as HTTP_503 and
            // a generic message.
            val envelope = runCatching {
                json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            throw ApiException(
                envelope?.error?.code ?: "HTTP_${response.code}",
                envelope?.error?.message ?: "服务器返回异常结果",
                response.code,
                requestId = envelope?.requestId ?: response.requestId,
                openTaskCount = envelope?.error?.details?.openTaskCount,
                paymentMethod = envelope?.error?.details?.paymentMethod,
                requiredAmount = envelope?.error?.details?.requiredAmount,
                availableAmount = envelope?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis,
            )
        }
        val data = try {
            json.decodeFromString<ApiEnvelope<T>>(response.body).data
        } catch (error: SerializationException) {
            // Wrapping the error keeps decode failures out of the ApiException branch, so they
            // never reject the payment window or notify the cancellation boundary.
            throw ApiResponseException(error)
        }
        data
    } catch (error: ApiException) {
        // Interlock failures drop the payment window, except for the lock request itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protected) cancellationBoundary?.rejected(cancellationIntent, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws the cancellation instead, so an aborted call
        // is not reported as a network error.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(progressOperation)
    }
}
