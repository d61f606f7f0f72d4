/*
 * Sends one store pending-collection ledger request and decodes the mutation result from its
 * envelope. For protected calls, the cancellation boundary is notified first. Then the bearer
 * token, interlock header and payment window token are added before the common headers, and
 * protected writes are refused while offline. Protected requests run through online recovery with
 * the ledger body handler and recovery objects; others use buffered execution with read retry. API
 * failures update the payment window token and the boundary. The image transfer progress token is
 * ended on every exit from the try block.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import java.io.IOException

internal suspend fun CoroutineScope.recordStorePendingCollectionLedgerPost(
    protected: Boolean,
    transport: EggApiTransport,
    requestBuilder: Request.Builder
): StorePendingCollectionMutationResponse {
    // The identity is captured from the path before any headers are added, and the same value is
    // later passed to rejected(); it is null when unprotected or when no boundary is set.
    val boundaryIdentity = if (protected) {
        transport.cancellationBoundary?.beforeRequest(requestBuilder.build().url.encodedPath)
    } else {
        null
    }
    if (protected) {
        // A missing token fails with a 401 before any request is sent.
        val authenticatedToken = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        requestBuilder.header("Authorization", "Bearer $authenticatedToken")
        requestBuilder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(requestBuilder)
    }
    attachSupportDeviceContext(requestBuilder, transport.deviceContextProvider)
    val baseRequest = requestBuilder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    val path = baseRequest.url.encodedPath
    // The offline refusal applies only when recovery is configured and the request is not a
    // business read; for example, a POST whose path ends in "/resolve" still proceeds offline.
    if (protected && transport.onlineRecovery != null && !isBusinessReadRequest(baseRequest.method, path) && !OnlineNetworkState.available.value && !path.endsWith("/resolve")) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val transferStage = ImageTransferProgress.stage(path)
    val transferToken = transferStage?.let(ImageTransferProgress::begin)
    try {
        val response = if (protected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                baseRequest,
                ApiEnvelopeDecoder(transport, typeOf<StorePendingCollectionMutationResponse>()),
                ReadRetryExecutor(transport)
            )
        } else {
            transport.executeBufferedWithReadRetry(baseRequest)
        }
        if (!response.isSuccessful) {
            // If the error body does not decode as ApiErrorEnvelope, the code falls back to
            // "HTTP_<status>" and the response's own request id.
            val error = runCatching { transport.json.decodeFromString<ApiErrorEnvelope>(response.body) }.getOrNull()
            throw ApiException(
                error?.error?.code ?: "HTTP_${response.code}", error?.error?.message ?: "服务器返回异常结果",
                response.code, error?.requestId ?: response.requestId,
                error?.error?.details?.openTaskCount,
                error?.error?.details?.paymentMethod,
                error?.error?.details?.requiredAmount,
                error?.error?.details?.availableAmount,
                response.retryAfterMillis
            )
        }
        return try {
            transport.json.decodeFromString<ApiEnvelope<StorePendingCollectionMutationResponse>>(response.body).data
        } catch (exception: SerializationException) {
            throw ApiResponseException(exception)
        }
    } catch (exception: ApiException) {
        // Interlock busy or lost errors drop the payment window token, except on the path that
        // acquires the lock itself.
        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !path.endsWith("/purchase-payment-lock")) {
            PaymentWindowToken.reject()
        }
        if (protected) transport.cancellationBoundary?.rejected(boundaryIdentity, exception)
        throw exception
    } catch (exception: ApiResponseException) {
        // Undecodable responses are passed on as they are, not reported as network failures.
        throw exception
    } catch (exception: IOException) {
        // Throws cancellation instead if the coroutine was cancelled, so aborted calls are not
        // reported as network failures.
        this.coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(transferToken)
    }
}
