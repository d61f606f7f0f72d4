/*
 * Sends one business request and decodes the StoreBusinessProcessPayload from the response
 * envelope, using a request builder and a protection flag given at construction. Protected calls
 * first register with the transport's cancellation boundary, then need a stored token and get auth
 * and payment-interlock headers. Every call gets device context and fixed JSON headers. When
 * online recovery exists, protected calls go through it with the stage and request wrappers; all
 * other calls use the buffered read-retry path. Failures surface as ApiException,
 * ApiResponseException or ApiNetworkException, and the finally block ends any image transfer
 * stage.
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

class StoreBusinessProcessPost(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder
) : suspend (CoroutineScope) -> StoreBusinessProcessPayload {
    override suspend fun invoke(scope: CoroutineScope): StoreBusinessProcessPayload {
        // The identity is taken from the request path before any auth header is added, and it is
        // passed back to the boundary only when an ApiException is rejected.
        val cancellationIdentity: CancellationNetworkIdentity? = if (isProtected) {
            transport.cancellationBoundary?.beforeRequest(
                builder.build().url.encodedPath
            )
        } else {
            null
        }
        if (isProtected) {
            val token = transport.tokenStore.load()
            // With no stored token, a 401 is raised before any network work.
            if (token == null) {
                throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            }
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        val request = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // Business writes are refused while offline, except for resolve calls.
        val requiresNetwork = isProtected &&
            transport.onlineRecovery != null &&
            !request.method.isBusinessReadRequest(request.url.encodedPath)
        // Reads are exempt because requiresNetwork excludes them, and a protected write to a path
        // ending in /resolve still proceeds while offline.
        if (requiresNetwork && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        val imageStageId: String? = ImageTransferProgress.stage(request.url.encodedPath)
            ?.let(ImageTransferProgress::begin)
        try {
            val response: BufferedApiResponse = if (isProtected && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<StoreBusinessProcessPayload>()),
                    ReadRetryExecutor(transport)
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (!response.isSuccessful) {
                // If the error body does not parse as an envelope, the code falls back to
                // HTTP_<code>, a generic message and the response's own request id.
                val errorEnvelope = runCatching {
                    transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
                }.getOrNull()
                throw ApiException(
                    errorEnvelope?.error?.code ?: "HTTP_${response.code}",
                    errorEnvelope?.error?.message ?: "服务器返回异常结果",
                    response.code,
                    errorEnvelope?.requestId ?: response.requestId,
                    errorEnvelope?.error?.details?.openTaskCount,
                    errorEnvelope?.error?.details?.paymentMethod,
                    errorEnvelope?.error?.details?.requiredAmount,
                    errorEnvelope?.error?.details?.availableAmount,
                    response.retryAfterMillis
                )
            }
            // A success body that does not match the envelope shape becomes ApiResponseException,
            // which the catch below rethrows unchanged.
            return try {
                transport.json.decodeFromString<ApiEnvelope<StoreBusinessProcessPayload>>(response.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            // A busy or lost interlock drops the bound payment window token, except on the lock
            // endpoint itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) {
                transport.cancellationBoundary?.rejected(cancellationIdentity, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the coroutine was cancelled, cancellation is thrown here instead of being
            // reported as a network error.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(imageStageId)
        }
    }
}
