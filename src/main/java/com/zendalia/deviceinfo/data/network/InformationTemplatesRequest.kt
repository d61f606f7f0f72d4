/*
 * Sends one HTTP request and decodes a successful JSON envelope into InformationTemplates, turning
 * every other outcome into a typed exception. Protected calls get a bearer token, protocol headers
 * and the payment window binding, and go through onlineRecovery when it exists; otherwise the
 * transport's buffered read-retry runs. Image transfer progress is ended in finally on every path.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.InformationTemplates
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException

internal suspend fun executeInformationTemplatesRequest(scope: CoroutineScope, transport: EggApiTransport, protectedRequest: Boolean, builder: okhttp3.Request.Builder): InformationTemplates {
                // The boundary identity is taken from the path before headers change and is handed
                // back to rejected on ApiException; a missing stored token fails with 401 before
                // any network work.
                val identity = if (protectedRequest) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null; if (protectedRequest) { val accessToken = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null); builder.header("Authorization", "Bearer $accessToken"); builder.header("X-Payment-Interlock-Protocol", "1"); PaymentWindowToken.bind(builder) }; attachSupportDeviceContext(builder, transport.deviceContextProvider)
                val request = builder.header("Accept", "application/json").header("X-Employee-Access-Protocol", "1").header("Cache-Control", "no-store").build()
                // Only protected, recoverable, non-read requests whose path does not end in
                // /resolve are refused while offline, with ONLINE_NETWORK_REQUIRED and 409.
                if (protectedRequest && transport.onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
                // transfer is null when the path has no image stage, and end still receives it.
                val transfer = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
                try {
                    val response = if (protectedRequest && transport.onlineRecovery != null) transport.onlineRecovery!!.executeHttp(request, ApiEnvelopeDecoder(transport, typeOf<InformationTemplates>()), ReadRetryExecutor(transport)) else transport.executeBufferedWithReadRetry(request)
                    if (response.isSuccessful) return try {
                        transport.json.decodeFromString(ApiEnvelope.serializer(InformationTemplates.serializer()), response.body).data
                    } catch (error: SerializationException) {
                        throw ApiResponseException(error)
                    }
                    // An unparsable error body leaves envelope null, so a 503 gives code HTTP_503
                    // and the response's own request id.
                    val envelope = runCatching { transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body) }.getOrNull()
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
                } catch (error: ApiException) {
                    // Interlock errors reject the payment window token, except on the lock
                    // endpoint itself.
                    if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
                        PaymentWindowToken.reject()
                    }
                    if (protectedRequest) transport.cancellationBoundary?.rejected(identity, error)
                    throw error
                } catch (error: ApiResponseException) {
                    throw error
                } catch (error: IOException) {
                    // If the scope was cancelled, this throws cancellation, so the call is not
                    // reported as a network failure.
                    scope.coroutineContext.ensureActive()
                    throw ApiNetworkException(error)
                } finally {
                    ImageTransferProgress.end(transfer)
                }
}
