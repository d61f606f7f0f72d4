/*
 * Sends one request for shipment-create context and returns the decoded data payload, turning
 * every failure into a typed exception. Protected calls register with the cancellation boundary,
 * need a stored token, and get auth and payment-window headers. Every call gets device context and
 * no-store headers. The request runs through online recovery when it exists, otherwise through
 * buffered execution with read retry. Non-success bodies are read as error envelopes, and image
 * transfer progress is begun before the call and ended in finally.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

suspend fun CoroutineScope.executeShipmentCreateContext(
    isProtected: Boolean,
    builder: Request.Builder,
    transport: EggApiTransport,
): ShipmentCreateContextPayload {
        // The identity comes from the path before any header is added and is handed back to
        // rejected() if a protected call fails; unprotected calls use null.
        val cancellationIdentity =
            if (isProtected) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
        if (isProtected) {
            val token = transport.tokenStore.load()
            if (token == null) {
                // A missing token stops the call with status 401 before any header is set or
                // network state is checked.
                throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            }
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        builder.apply { attachSupportDeviceContext(transport.deviceContextProvider) }
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
        val request = builder.build()

        // Offline blocking applies only to protected non-read requests, and only when online
        // recovery is configured; paths ending in /resolve are still sent.
        if (isProtected && transport.onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) {
            throw ApiException(
                "ONLINE_NETWORK_REQUIRED",
                "网络不可用，暂时不能提交业务",
                409,
                null,
            )
        }

        val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
        val transferToken = transferStage?.let(ImageTransferProgress::begin)
        try {
            val recovery = transport.onlineRecovery
            val response =
                if (isProtected && recovery != null) recovery.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<ShipmentCreateContextPayload>()),
                ) { protectedRequest -> transport.executeBufferedWithReadRetry(protectedRequest) } else transport.executeBufferedWithReadRetry(
                    request
                )
            if (!response.isSuccessful) {
                val error =
                    runCatching {
                        // A body that is not a valid error envelope yields null, so the code falls
                        // back to HTTP_<status>, for example HTTP_503, and to the response's own
                        // request id.
                        transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
                    }.getOrNull()
                throw ApiException(
                    error?.error?.code ?: "HTTP_${response.code}",
                    error?.error?.message ?: "服务器返回异常结果",
                    response.code,
                    error?.requestId ?: response.requestId,
                    error?.error?.details?.openTaskCount,
                    error?.error?.details?.paymentMethod,
                    error?.error?.details?.requiredAmount,
                    error?.error?.details?.availableAmount,
                    response.retryAfterMillis,
                )
            }
            return try {
                transport.json.decodeFromString<ApiEnvelope<ShipmentCreateContextPayload>>(response.body).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        } catch (rejection: ApiException) {
            // A busy or lost interlock rejects the payment window token, except when the failing
            // call is the lock endpoint itself.
            if (rejection.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
                PaymentWindowToken.reject()
            }
            if (isProtected) {
                transport.cancellationBoundary?.rejected(cancellationIdentity, rejection)
            }
            throw rejection
        } catch (exception: ApiResponseException) {
            // Malformed responses keep their own type instead of becoming network errors.
            throw exception
        } catch (exception: IOException) {
            // A cancelled coroutine rethrows its cancellation here, so a cancelled call is not
            // reported as a network error.
            coroutineContext.ensureActive()
            throw ApiNetworkException(exception)
        } finally {
            // Runs on success and on every failure path, so progress begun above is always closed.
            ImageTransferProgress.end(transferToken)
        }
}
