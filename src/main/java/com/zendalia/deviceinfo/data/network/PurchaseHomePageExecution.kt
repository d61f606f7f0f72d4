/*
 * Sends one API request and returns the JSON data object unwrapped from the response envelope.
 * Protected calls first notify the cancellation boundary, need a stored token, and bind the
 * payment window; every call gets device context and fixed headers. Protected calls go through
 * online recovery when it exists, otherwise through buffered execution with read retry. Failures
 * become typed exceptions, and the image transfer progress entry begun for the path is ended on
 * every exit.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

internal class PurchaseHomePageExecution(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend fun execute(scope: CoroutineScope): JsonObject {
        // The identity is taken from the path before any headers are added, and is handed back to
        // the boundary only if the call fails with ApiException.
        val cancellationIdentity: CancellationNetworkIdentity? = if (isProtected) {
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (isProtected) {
            val token = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        val httpRequest = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // With online recovery in place, business writes are refused while the network is down.
        if (
            isProtected &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(httpRequest.method, httpRequest.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !httpRequest.url.encodedPath.endsWith("/resolve")
        ) {
            // Reads and paths ending in "/resolve" still go out offline; only other protected
            // requests are refused here.
            throw ApiException(
                "ONLINE_NETWORK_REQUIRED",
                "网络不可用，暂时不能提交业务",
                409,
                null,
            )
        }
        val transferStage = ImageTransferProgress.stage(httpRequest.url.encodedPath)
        // transferId is null for paths with no transfer stage; end is still called with it on
        // every path.
        val transferId = transferStage?.let(ImageTransferProgress::begin)
        val data = try {
            val response = if (isProtected && transport.onlineRecovery != null) {
                val callProgress = ApiEnvelopeDecoder(transport, typeOf<JsonObject>())
                // Recovery gets a fallback that reuses the same buffered read-retry path as
                // unprotected calls.
                transport.onlineRecovery!!.executeHttp(httpRequest, callProgress, PurchaseHomePageBufferedRequest(transport))
            } else {
                transport.executeBufferedWithReadRetry(httpRequest)
            }
            if (!response.isSuccessful) {
                // If the error body can't be decoded, the code becomes HTTP_<status>, the message
                // is generic, and the request id comes from the response.
                val apiError = runCatching {
                    transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
                }.getOrNull()
                throw ApiException(
                    apiError?.error?.code ?: "HTTP_${response.code}",
                    apiError?.error?.message ?: "服务器返回异常结果",
                    response.code,
                    apiError?.requestId ?: response.requestId,
                    apiError?.error?.details?.openTaskCount,
                    apiError?.error?.details?.paymentMethod,
                    apiError?.error?.details?.requiredAmount,
                    apiError?.error?.details?.availableAmount,
                    response.retryAfterMillis,
                )
            }
            try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(JsonObject.serializer()),
                    response.body,
                ).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            try {
                // The lock endpoint itself is exempt, so its own busy or lost answers don't reject
                // the window token.
                if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                    !httpRequest.url.encodedPath.endsWith("/purchase-payment-lock")
                ) {
                    PaymentWindowToken.reject()
                }
                if (isProtected) {
                    transport.cancellationBoundary?.rejected(cancellationIdentity, error)
                }
            } finally {
                // Runs in finally so progress ends even if reject or rejected throws.
                ImageTransferProgress.end(transferId)
            }
            throw error
        } catch (error: ApiResponseException) {
            ImageTransferProgress.end(transferId)
            throw error
        } catch (error: IOException) {
            try {
                // If the scope is cancelled, this throws the cancellation instead, so cancellation
                // is not reported as a network failure.
                scope.coroutineContext.ensureActive()
                throw ApiNetworkException(error)
            } finally {
                ImageTransferProgress.end(transferId)
            }
        } catch (error: Throwable) {
            ImageTransferProgress.end(transferId)
            throw error
        }
        ImageTransferProgress.end(transferId)
        return data
    }
}
