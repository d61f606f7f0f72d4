/*
 * Sends one owner-contact save request and turns its outcome into an OwnerContactResult or a typed
 * exception. Headers are added to the builder first, and the request is built once. Protected
 * writes are then checked against network availability, and the request goes either through the
 * transport's online recovery wrapper or straight to the buffered call. A success body is decoded
 * from an envelope. An error body becomes an ApiException, which notifies the payment window token
 * and the cancellation boundary before being rethrown. Image transfer progress begun for the path
 * is ended on every exit.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

private suspend fun executeOwnerContactSave(
    scope: CoroutineScope,
    protected: Boolean,
    transport: EggApiTransport,
    requestBuilder: Request.Builder,
): OwnerContactResult {
    val boundaryIdentity =
        if (protected) transport.cancellationBoundary?.beforeRequest(requestBuilder.build().url.encodedPath)
        else null
    if (protected) {
        // With no stored token, a protected call fails with status 401 before anything is sent or
        // any progress is begun.
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
        requestBuilder.header("Authorization", "Bearer $token")
        requestBuilder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(requestBuilder)
    }
    attachSupportDeviceContext(requestBuilder, transport.deviceContextProvider)
    requestBuilder.header("Accept", "application/json")
    requestBuilder.header("X-Employee-Access-Protocol", "1")
    requestBuilder.header("Cache-Control", "no-store")
    // The request is built only after every header is set, so the send, the path checks and the
    // progress stage all see the same final request.
    val request = requestBuilder.build()
    // Offline protected writes fail early only when online recovery is configured; business reads
    // and paths ending in /resolve are still sent.
    if (protected && transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
    }
    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    // The progress token stays null when the path has no image stage, and the finally block passes
    // it to end either way.
    val progressToken = imageStage?.let { ImageTransferProgress.begin(it) }
    try {
        val response = if (protected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<OwnerContactResult>()),
            ) { recoveryRequest ->
                transport.executeBufferedWithReadRetry(recoveryRequest)
            }
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        val payload = try {
            if (response.isSuccessful) {
                transport.json
                    .decodeFromString(
                        ApiEnvelope.serializer(OwnerContactResult.serializer()),
                        response.body,
                    )
                    .data
            } else {
                // An unparseable error body falls back to a code built from the status and to the
                // response's own request id; for example, status 503 gives code HTTP_503.
                val parsedError = runCatching {
                    transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
                }.getOrNull()
                throw ApiException(
                    code = parsedError?.error?.code ?: "HTTP_${response.code}",
                    message = parsedError?.error?.message ?: "服务器返回异常结果",
                    statusCode = response.code,
                    requestId = parsedError?.requestId ?: response.requestId,
                    openTaskCount = parsedError?.error?.details?.openTaskCount,
                    paymentMethod = parsedError?.error?.details?.paymentMethod,
                    requiredAmount = parsedError?.error?.details?.requiredAmount,
                    availableAmount = parsedError?.error?.details?.availableAmount,
                    retryAfterMillis = response.retryAfterMillis,
                )
            }
        } catch (exception: SerializationException) {
            // Only decoding failures land here; the ApiException thrown above skips this inner
            // catch and reaches the outer handler.
            throw ApiResponseException(exception)
        }
        return payload
    } catch (exception: ApiException) {
        // Busy or lost interlock errors reject the payment window token, unless the failing
        // request was the payment lock request itself.
        if (
            exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protected) transport.cancellationBoundary?.rejected(boundaryIdentity, exception)
        throw exception
    } catch (exception: ApiResponseException) {
        // A decode failure passes through unchanged, without touching the payment token or the
        // cancellation boundary.
        throw exception
    } catch (exception: IOException) {
        // If the scope was cancelled, ensureActive throws cancellation here, so it is not wrapped
        // as a network error.
        scope.coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(progressToken)
    }
}
