/*
 * Sends one request for printer logo settings and returns the decoded data, or throws a typed
 * exception. Protected calls pass through the cancellation boundary, gain a bearer token and the
 * payment window binding, and may go through online recovery, which is given a decode check and a
 * retry path. Image transfer progress is started from the URL path and always ended in the finally
 * block, whatever the outcome.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.printer.PrinterLogoSettings
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

suspend fun CoroutineScope.printerLogoRequest(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): PrinterLogoSettings {
    // The boundary sees the path before any headers are added, and the identity it returns is
    // passed back to rejected when an ApiException escapes.
    val identity = if (isProtected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (isProtected) {
        // A missing token throws a 401 before the try block, so neither the boundary's rejected
        // call nor the progress handle is involved.
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
            .header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    val onlineRecovery = transport.onlineRecovery
    // Offline submissions are refused only when recovery is configured, and business reads and
    // paths ending in /resolve still go through.
    if (isProtected &&
        onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val imageTransferStage = ImageTransferProgress.stage(request.url.encodedPath)
    val imageTransferHandle = imageTransferStage?.let(ImageTransferProgress::begin)
    return try {
        val response = if (isProtected && onlineRecovery != null) {
            onlineRecovery.executeHttp(
                request,
                // Checks that a recovered response body still decodes as printer logo settings.
                { body: String ->
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(PrinterLogoSettings.serializer()),
                        body,
                    ).data
                },
                { retryRequest: Request -> transport.executeBufferedWithReadRetry(retryRequest) },
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // If the body does not parse as an error envelope, the code falls back to
            // HTTP_<status>, and the request id falls back to the one on the response.
            val envelope = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            val apiError = envelope?.error
            throw ApiException(
                apiError?.code ?: "HTTP_${response.code}",
                apiError?.message ?: "服务器返回异常结果",
                response.code,
                envelope?.requestId ?: response.requestId,
                apiError?.details?.openTaskCount,
                apiError?.details?.paymentMethod,
                apiError?.details?.requiredAmount,
                apiError?.details?.availableAmount,
                response.retryAfterMillis,
            )
        }
        try {
            transport.json.decodeFromString(
                ApiEnvelope.serializer(PrinterLogoSettings.serializer()),
                response.body,
            ).data
        } catch (error: SerializationException) {
            // A malformed success body becomes an ApiResponseException, which the later catch
            // rethrows unchanged, so it is never reported as a network error.
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // Busy or lost interlock errors reject the payment window token, except when the request
        // is to the lock endpoint itself.
        if (
            error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            transport.cancellationBoundary?.rejected(identity, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, ensureActive throws a cancellation exception instead of
        // wrapping the IO failure.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(imageTransferHandle)
    }
}
