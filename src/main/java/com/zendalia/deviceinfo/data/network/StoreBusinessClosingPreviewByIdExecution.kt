/*
 * Sends one closing-preview request and turns the reply into a payload or a typed exception. The
 * shared builder is changed in place in a fixed order. For protected calls, the cancellation
 * boundary first sees the path, then the credential, interlock and window headers are stamped.
 * Device context and the fixed headers follow. An ApiException thrown during sending is reported
 * to the boundary with the identity captured at the start, and image progress is ended on every
 * exit.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request
import java.io.IOException

/**
 * Executes the store business closing preview request: stamps credentials and
 * device context, sends it through online recovery or the buffered read-retry
 * path, and maps the response envelope or error body.
 */
class StoreBusinessClosingPreviewByIdExecution(
    private val protectedRequest: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    @Suppress("NestedBlockDepth")
    suspend fun execute(scope: CoroutineScope): StoreBusinessClosingPreviewPayload {
        // Built from the path before any header is added; unprotected requests keep null here and
        // pass no identity to rejected().
        val identity: CancellationNetworkIdentity? = if (protectedRequest) {
            transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        } else {
            null
        }
        if (protectedRequest) {
            // A missing token throws before the try block, so the boundary is not told and no
            // progress is started.
            builder.header(
                "Authorization",
                transport.tokenStore.load()?.let { "Bearer $it" } ?: throw ApiException(
                    "UNAUTHORIZED",
                    "请先登录",
                    401,
                    null,
                )
            )
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        builder.attachSupportDeviceContext(transport.deviceContextProvider)
        val request = builder.header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // Fails fast only when all these hold: protected, recovery configured, not a business
        // read, offline, and not a /resolve path; reads still reach the network.
        if (protectedRequest && transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409)
        }
        val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
        // When stage yields null, begin is skipped and progress stays null.
        val progress = imageStage?.let(ImageTransferProgress::begin)
        try {
            // With recovery configured, this endpoint's own decoder and recovery handle retries;
            // otherwise the buffered read-retry path is used.
            val response = if (protectedRequest && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<StoreBusinessClosingPreviewPayload>()),
                    ReadRetryExecutor(transport),
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (response.isSuccessful) {
                // Only the envelope's data is returned; a malformed success body becomes
                // ApiResponseException.
                return try {
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(StoreBusinessClosingPreviewPayload.serializer()),
                        response.body,
                    ).data
                } catch (error: SerializationException) {
                    throw ApiResponseException(error)
                }
            }
            // An unreadable error body falls back to the HTTP status and the response's own request id.
            val envelope = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            // For example, a 503 whose body fails to parse gives code "HTTP_503", the generic
            // message, the response's request id and its retry-after value.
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
        } catch (error: ApiException) {
            // This also catches the ApiException thrown above; an interlock busy or lost error
            // clears the window token unless it came from the lock call itself.
            if (error.code in setOf(
                    "PAYMENT_INTERLOCK_BUSY",
                    "PAYMENT_INTERLOCK_LOST",
                ) && !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) PaymentWindowToken.reject()
            if (protectedRequest) transport.cancellationBoundary?.rejected(identity, error)
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the scope was cancelled, this throws cancellation instead of reporting a network
            // failure.
            scope.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(progress)
        }
    }
}
