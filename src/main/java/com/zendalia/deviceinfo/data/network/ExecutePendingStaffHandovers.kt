/*
 * Sends a staff-handover request and decodes a StaffReceiptPage from the success envelope. For
 * protected requests it first registers the path with the cancellation boundary, attaches the
 * stored bearer token and interlock headers, and refuses offline writes. Then it runs the call
 * through online recovery when that is configured, and otherwise runs it directly with read retry.
 * A failed status becomes an ApiException built from the error envelope, and image progress begun
 * before the call is always ended in finally.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

suspend fun EggApiTransport.executePendingStaffHandovers(
    protectedRequest: Boolean,
    request: Request.Builder,
): StaffReceiptPage = coroutineScope {
    // The identity is taken from the path before any header is added and is handed back to
    // rejected on failure; it stays null for unprotected calls.
    val cancellationIdentity = if (protectedRequest) {
        cancellationBoundary?.beforeRequest(request.build().url.encodedPath)
    } else {
        null
    }
    if (protectedRequest) {
        // A missing token fails with status 401 before any network work or header binding.
        val token = tokenStore.load() ?: throw ApiException(
            "UNAUTHORIZED",
            "请先登录",
            401,
            null,
        )
        request.header("Authorization", "Bearer $token")
        request.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(request)
    }
    request.attachSupportDeviceContext(deviceContextProvider)
    val httpRequest = request
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Offline, protected writes are refused unless they resolve a pending task.
    if (
        protectedRequest &&
            onlineRecovery != null &&
            !isBusinessReadRequest(
                httpRequest.method,
                httpRequest.url.encodedPath,
            ) &&
            !OnlineNetworkState.available.value &&
            !httpRequest.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            "ONLINE_NETWORK_REQUIRED",
            "网络不可用，暂时不能提交业务",
            409,
            null,
        )
    }
    val imageProgressStage = ImageTransferProgress.stage(httpRequest.url.encodedPath)
    val imageProgressToken = imageProgressStage?.let(ImageTransferProgress::begin)
    try {
        val response = when {
            // A token that recovery obtains is saved back into tokenStore, and the trailing lambda
            // performs the actual buffered call.
            protectedRequest && onlineRecovery != null -> onlineRecovery!!.executeHttp(
                httpRequest,
                ApiEnvelopeDecoder(this@executePendingStaffHandovers, typeOf<StaffReceiptPage>()),
            ) { executeBufferedWithReadRetry(it) }
            else -> executeBufferedWithReadRetry(httpRequest)
        }
        if (!response.isSuccessful) {
            // Parsing the error body is best effort, so an unreadable body falls back to
            // status-based values; for example, status 503 yields code "HTTP_503".
            val envelope = runCatching {
                json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            throw ApiException(
                envelope?.error?.code ?: "HTTP_${response.code}",
                envelope?.error?.message ?: "服务器返回异常结果",
                response.code,
                envelope?.requestId ?: response.requestId,
                envelope?.error?.details?.openTaskCount,
                envelope?.error?.details?.paymentMethod,
                envelope?.error?.details?.requiredAmount,
                envelope?.error?.details?.availableAmount,
                response.retryAfterMillis,
            )
        }
        try {
            json.decodeFromString(
                ApiEnvelope.serializer(StaffReceiptPage.serializer()),
                response.body,
            ).data
        } catch (failure: SerializationException) {
            throw ApiResponseException(failure)
        }
    } catch (failure: ApiException) {
        // Interlock failures clear the payment window token, except on the lock endpoint itself.
        if (
            failure.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !httpRequest.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        // Only API failures are reported to the boundary; decode and network failures below pass
        // straight through.
        if (protectedRequest) {
            cancellationBoundary?.rejected(cancellationIdentity, failure)
        }
        throw failure
    } catch (failure: ApiResponseException) {
        throw failure
    } catch (failure: IOException) {
        // If the coroutine was cancelled, this throws the cancellation instead of wrapping it as a
        // network error.
        coroutineContext.ensureActive()
        throw ApiNetworkException(failure)
    } finally {
        ImageTransferProgress.end(imageProgressToken)
    }
}
