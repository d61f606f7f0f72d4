/*
 * Sends one quick-create request through the egg API transport and decodes the
 * `QuickCreateReceipt` from the success envelope. Protected requests first register with the
 * cancellation boundary and get auth and payment-interlock headers. They are refused while offline
 * when online recovery is configured, and otherwise run through that recovery; all other requests
 * run directly with read retry. Failures become an `ApiException` built from the server error
 * envelope, an `ApiResponseException` for an unreadable success body, or an `ApiNetworkException`
 * for I/O errors, and image transfer progress is ended on every path.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.createQuickExecute(
    protectedRequest: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): QuickCreateReceipt {
        // The identity is taken from the encoded path before any header is added, and is handed
        // back to `rejected` when an `ApiException` escapes the try block.
        val cancellationIdentity =
            if (protectedRequest) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
        if (protectedRequest) {
            // A missing token fails with 401 before anything is sent, so a protected call never
            // goes out without a bearer token.
            val token = transport.tokenStore.load() ?: throw ApiException(
                code = "UNAUTHORIZED",
                message = "请先登录",
                statusCode = 401,
                requestId = null,
            )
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
        // Only writes are blocked offline; business reads and paths ending in /resolve still go
        // out. This exception and the 401 above are thrown before the try, so neither the boundary
        // nor the payment token is told.
        if (protectedRequest && transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
        val progressToken = transferStage?.let { ImageTransferProgress.begin(it) }
        try {
            val response = if (protectedRequest && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<QuickCreateReceipt>()),
                    ReadRetryExecutor(transport),
                )
            } else transport.executeBufferedWithReadRetry(request)
            if (!response.isSuccessful) {
                // An error body that does not parse falls back to defaults, so a 503 with a
                // non-JSON body gives code HTTP_503 and the generic message.
                val envelope = runCatching {
                    transport.json.decodeFromString(
                        ApiErrorEnvelope.serializer(),
                        response.body,
                    )
                }.getOrNull()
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
            }
            try {
                return transport.json.decodeFromString(
                    ApiEnvelope.serializer(QuickCreateReceipt.serializer()),
                    response.body,
                ).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        } catch (exception: ApiException) {
            // A busy or lost interlock drops the payment window token, except on the lock request
            // itself.
            if (exception.code in setOf(
                    "PAYMENT_INTERLOCK_BUSY",
                    "PAYMENT_INTERLOCK_LOST",
                ) && !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (protectedRequest) transport.cancellationBoundary?.rejected(cancellationIdentity, exception)
            throw exception
        } catch (exception: ApiResponseException) {
            throw exception
        } catch (exception: IOException) {
            // A cancelled scope rethrows its cancellation instead of reporting a network failure
            this.coroutineContext.ensureActive()
            throw ApiNetworkException(exception)
        } finally {
            // The token is null when the path has no transfer stage.
            ImageTransferProgress.end(progressToken)
        }
}
