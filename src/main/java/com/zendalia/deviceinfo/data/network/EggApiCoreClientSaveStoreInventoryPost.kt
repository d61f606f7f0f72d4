/*
 * Builds and sends one protected or public request and returns the decoded StoreInventoryPayload.
 * Protected calls first register with the cancellation boundary, then get the bearer token,
 * interlock headers and the bound payment window. Every call gets device context and the fixed
 * headers. It is then refused offline or sent, through online recovery if it is configured and
 * directly otherwise. Error bodies become ApiException, and failures update the payment window and
 * the cancellation boundary. The builder is mutated in place, so each invoke adds its headers to
 * the same builder.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class EggApiCoreClientSaveStoreInventoryPost(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend operator fun invoke(scope: CoroutineScope): StoreInventoryPayload {
        // The boundary sees only the URL path. It is captured before the token is attached, so it
        // is still available if the token load throws.
        val cancellationNetworkIdentity = if (isProtected) {
            transport.cancellationBoundary?.let { boundary ->
                boundary.beforeRequest(builder.build().url.encodedPath)
            }
        } else {
            null
        }
        // A missing token fails with 401 before any network traffic or image progress starts.
        if (isProtected) {
            val accessToken = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", statusCode = 401, requestId = null)
            builder.header("Authorization", "Bearer $accessToken")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        val request = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()

        // With recovery configured, offline non-read protected calls are refused before sending.
        // Paths ending in /resolve are still let through.
        if (isProtected &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException(
                "ONLINE_NETWORK_REQUIRED",
                "网络不可用，暂时不能提交业务",
                statusCode = 409,
                requestId = null,
            )
        }

        // imageToken is null for paths with no image stage. The finally block ends it on success
        // and on every failure.
        val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
        val imageToken = imageStage?.let(ImageTransferProgress::begin)
        try {
            val response = if (isProtected && transport.onlineRecovery != null) {
                // Recovery drives the attempts and calls the retry object's invoke for each one.
                transport.onlineRecovery!!.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<StoreInventoryPayload>()),
                    ReadRetryExecutor(transport),
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }

            if (!response.isSuccessful) {
                // An unparseable error body leaves envelope null. For example, a 503 then gives
                // code "HTTP_503" and the response's own requestId.
                val envelope = runCatching {
                    transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
                }.getOrNull()
                val error = envelope?.error
                throw ApiException(
                    code = error?.code ?: "HTTP_${response.code}",
                    message = error?.message ?: "服务器返回异常结果",
                    statusCode = response.code,
                    requestId = envelope?.requestId ?: response.requestId,
                    openTaskCount = error?.details?.openTaskCount,
                    paymentMethod = error?.details?.paymentMethod,
                    requiredAmount = error?.details?.requiredAmount,
                    availableAmount = error?.details?.availableAmount,
                    retryAfterMillis = response.retryAfterMillis,
                )
            }
            return try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(StoreInventoryPayload.serializer()),
                    response.body,
                ).data
            } catch (error: SerializationException) {
                // Decode failures are wrapped here so the IOException branch below never sees
                // them.
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            // A busy or lost payment interlock drops the bound payment window,
            // except when the failing call is the lock request itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) {
                // The identity may be null when the boundary was absent, and it is passed through
                // unchanged.
                transport.cancellationBoundary?.rejected(cancellationNetworkIdentity, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the scope was cancelled, this throws cancellation instead of reporting a network
            // error.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(imageToken)
        }
    }
}
