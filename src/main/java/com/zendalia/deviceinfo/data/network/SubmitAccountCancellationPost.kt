/*
 * Sends one prepared account-cancellation request and returns its AccountCancellationReceipt or
 * throws a typed exception. For protected calls it first notifies the cancellation boundary, adds
 * the bearer token and interlock headers, and may refuse the call while offline. The request goes
 * through online recovery when it is configured; otherwise it uses buffered execution with read
 * retry. Image-transfer progress is begun before sending and always ended in finally.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun EggApiTransport.submitAccountCancellationPost(scope: CoroutineScope, protected: Boolean, builder: Request.Builder): AccountCancellationReceipt {
        // The identity is taken from the path before any headers are added, and it is handed to
        // rejected() if the call fails. It stays null for unprotected calls.
        val cancellationIdentity = if (protected) cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
            if (protected) {
                // A missing token fails with a 401 before any network work.
                val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
                builder.header("Authorization", "Bearer $token").header("X-Payment-Interlock-Protocol", "1")
                PaymentWindowToken.bind(builder)
            }
            builder.attachSupportDeviceContext(deviceContextProvider)
            val request = builder.header("Accept", "application/json").header("X-Employee-Access-Protocol", "1").header("Cache-Control", "no-store").build()
            // Only protected, non-read requests with recovery configured are refused while
            // offline. Paths ending in /resolve are still sent.
            if (protected && onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
            val transferProgressStage = ImageTransferProgress.stage(request.url.encodedPath)
            val transferProgressToken = transferProgressStage?.let(ImageTransferProgress::begin)
            try {
                (if (protected) onlineRecovery?.executeHttp(request, ApiEnvelopeDecoder(this@submitAccountCancellationPost, typeOf<AccountCancellationReceipt>()), ReadRetryExecutor(this@submitAccountCancellationPost)) ?: executeBufferedWithReadRetry(request) else executeBufferedWithReadRetry(request)).run {
                    // Decode failures surface as ApiResponseException, which the catch below
                    // rethrows unchanged.
                    if (isSuccessful) try { return json.decodeFromString(ApiEnvelope.serializer(AccountCancellationReceipt.serializer()), body).data } catch (exception: SerializationException) { throw ApiResponseException(exception) }
                    val errorEnvelope = runCatching { json.decodeFromString(ApiErrorEnvelope.serializer(), body) }.getOrNull()
                    // Each field has a fallback. The code falls back to "HTTP_" plus the status,
                    // for example HTTP_503, and the request id falls back to the response's own.
                    throw ApiException(errorEnvelope?.error?.code ?: "HTTP_$code", errorEnvelope?.error?.message ?: "服务器返回异常结果", code, errorEnvelope?.requestId ?: requestId, errorEnvelope?.error?.details?.openTaskCount, errorEnvelope?.error?.details?.paymentMethod, errorEnvelope?.error?.details?.requiredAmount, errorEnvelope?.error?.details?.availableAmount, retryAfterMillis)
                }
            } catch (exception: ApiException) {
                // A busy or lost interlock clears the payment window token, except on the lock
                // endpoint itself.
                if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) PaymentWindowToken.reject()
                if (protected) cancellationBoundary?.rejected(cancellationIdentity, exception)
                throw exception
            } catch (exception: ApiResponseException) {
                // Malformed responses pass through unwrapped, not as network failures
                throw exception
            } catch (exception: IOException) { scope.coroutineContext.ensureActive(); throw ApiNetworkException(exception) } finally { ImageTransferProgress.end(transferProgressToken) }
    }
