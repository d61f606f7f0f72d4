/*
 * Sends one PUT-style store customer group request through the transport and returns the decoded
 * payload. Protected calls first register with the cancellation boundary, then attach the bearer
 * token and payment-window binding. They are refused while offline, except for reads and
 * "/resolve" paths. Protected calls with online recovery configured run through recovery; all
 * others run a buffered call with read retry. Failures become ApiException, ApiResponseException
 * or ApiNetworkException, and the image progress token is always ended.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import java.io.IOException

internal suspend fun EggApiTransport.renameStoreCustomerGroupPut(
    protected: Boolean,
    builder: Request.Builder,
): StoreCustomerGroupPayload {
    // Stays null unless the call is protected and a boundary exists; the same value, null or not,
    // is later handed to rejected().
    var cancellationIdentity: CancellationNetworkIdentity? = null
    if (protected) {
        cancellationBoundary?.let {
            val path = builder.build().url.encodedPath
            cancellationIdentity = it.beforeRequest(path)
        }
    }
    if (protected) {
        // A missing token fails with 401 before any request is sent or any header is set.
        val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // All five conditions must hold to block, so unprotected calls, reads and "/resolve" paths
    // still go out while offline.
    if (
        protected &&
        onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            "ONLINE_NETWORK_REQUIRED",
            "网络不可用，暂时不能提交业务",
            409,
        )
    }

    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    // Null when the path has no image stage; end() in the finally block receives it either way.
    val imageToken = imageStage?.let(ImageTransferProgress::begin)
    try {
        val response = if (protected && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(
                request,
                // Checks that a recovered response body decodes as the expected payload.
                { body -> json.decodeFromString<ApiEnvelope<StoreCustomerGroupPayload>>(body).data },
                { currentRequest -> executeBufferedWithReadRetry(currentRequest) },
            )
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // An unreadable error body is swallowed, so a 503 with plain text becomes code
            // "HTTP_503" with the generic message.
            val failure = runCatching {
                json.decodeFromString<ApiErrorEnvelope>(response.body)
            }.getOrNull()
            throw ApiException(
                code = failure?.error?.code ?: "HTTP_${response.code}",
                message = failure?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = failure?.requestId ?: response.requestId,
                openTaskCount = failure?.error?.details?.openTaskCount,
                paymentMethod = failure?.error?.details?.paymentMethod,
                requiredAmount = failure?.error?.details?.requiredAmount,
                availableAmount = failure?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis,
            )
        }
        return try { json.decodeFromString<ApiEnvelope<StoreCustomerGroupPayload>>(response.body).data } catch (cause: SerializationException) { throw ApiResponseException(cause) }
    } catch (error: ApiException) {
        // Interlock errors drop the payment window token, except on the lock endpoint itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
            PaymentWindowToken.reject()
        }
        if (protected) {
            cancellationBoundary?.rejected(cancellationIdentity, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // Rethrows as cancellation if the coroutine was cancelled, so a cancelled call is not
        // reported as a network failure.
        currentCoroutineContext().ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(imageToken)
    }
}
