/*
 * Sends one printer-logo request and turns the reply into PrinterLogoSettings. For protected paths
 * it first registers with the cancellation boundary, then adds a bearer token from the token store
 * and payment-interlock headers. It refuses write requests while offline, and it runs the call
 * through online recovery so that renewed tokens are saved. A successful body is decoded from an
 * ApiEnvelope, and a failure becomes an ApiException filled from the error envelope when that
 * parses. If the path has a transfer stage, progress begins before the call and ends in finally.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.printer.PrinterLogoSettings
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.savePrinterLogoPut(transport: EggApiTransport,
                                                      isProtectedPath: Boolean,
                                                      requestBuilder: Request.Builder): PrinterLogoSettings {
    // The identity is captured before any headers are added and is handed back to rejected when an
    // ApiException is thrown, so both calls refer to the same request.
    val cancellationIdentity = if (isProtectedPath) {
        transport.cancellationBoundary?.beforeRequest(
            requestBuilder.build().url.encodedPath
        )
    } else null
    // A missing stored token fails before any network call, with status 401.
    if (isProtectedPath) {
        val token = transport.tokenStore.load()
            ?: throw ApiException(
                "UNAUTHORIZED",
                "请先登录",
                HttpURLConnection.HTTP_UNAUTHORIZED,
                null
            )
        requestBuilder.header("Authorization", "Bearer $token")
        requestBuilder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(requestBuilder)
    }
    attachSupportDeviceContext(requestBuilder, transport.deviceContextProvider)
    val request = requestBuilder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // The offline block applies only when online recovery is configured, and read requests and
    // paths ending in /resolve still go through.
    if (isProtectedPath &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            "ONLINE_NETWORK_REQUIRED",
            "网络不可用，暂时不能提交业务",
            HttpURLConnection.HTTP_CONFLICT,
            null
        )
    }
    val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
    val progressToken = transferStage?.let(ImageTransferProgress::begin)
    return try {
        val onlineRecovery = transport.onlineRecovery
        // Online recovery gets two callbacks: one stores renewed tokens, and one resends a retried
        // request through the same buffered read-retry path.
        val response = if (isProtectedPath && onlineRecovery != null) {
            onlineRecovery.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<PrinterLogoSettings>()),
                { retriedRequest -> transport.executeBufferedWithReadRetry(retriedRequest) }
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        val body = response.body

        if (response.isSuccessful) {
            try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(PrinterLogoSettings.serializer()),
                    body
                ).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } else {
            // If the error body doesn't parse, runCatching gives null, so a 500 reply becomes code
            // HTTP_500 with the generic message.
            val errorBody = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), body)
            }.getOrNull()
            val code = errorBody?.error?.code ?: "HTTP_${response.code}"
            val message = errorBody?.error?.message ?: "服务器返回异常结果"
            throw ApiException(
                code,
                message,
                response.code,
                errorBody?.requestId ?: response.requestId,
                errorBody?.error?.details?.openTaskCount,
                errorBody?.error?.details?.paymentMethod,
                errorBody?.error?.details?.requiredAmount,
                errorBody?.error?.details?.availableAmount,
                response.retryAfterMillis
            )
        }
    } catch (error: ApiException) {
        // Busy or lost interlock errors reject the payment window token, except on the path that
        // acquires the lock itself.
        if (
            error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtectedPath) {
            transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        // Rethrown as is so it is not wrapped as a network failure below.
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, ensureActive throws cancellation here, so the
        // IOException is not reported as an ApiNetworkException.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        // This runs on every exit, including failures, and progressToken is null when the path has
        // no transfer stage.
        ImageTransferProgress.end(progressToken)
    }
}
