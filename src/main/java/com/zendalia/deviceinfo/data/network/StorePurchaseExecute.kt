/*
 * Runs one store purchase HTTP call and returns the decoded child-process payload. Protected calls
 * first register with the cancellation boundary, then get the bearer token and payment-window
 * headers, and non-read submissions are refused while offline. Every call gets device context plus
 * JSON and no-store headers. Protected calls go through online recovery when it is configured; all
 * others go straight to buffered read retry. Failed responses and undecodable bodies become API
 * exceptions, interlock errors reject the payment window, and image transfer progress is always
 * closed.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.storePurchaseExecute(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): StoreChildProcessPayload {
    // The identity comes from a request built before the auth headers are added, and only its path
    // is used. It is null for unprotected calls or when there is no boundary.
    val cancellationIdentity = if (!isProtected) null else {
        transport.cancellationBoundary?.beforeRequest(
            builder.build().url.encodedPath,
        )
    }
    if (isProtected) {
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
    val request = builder.build()
    // The offline gate applies only to protected non-read requests when online recovery exists.
    // Paths ending in /resolve still go out, so an offline POST to an order's resolve path
    // proceeds.
    if (
        isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            "ONLINE_NETWORK_REQUIRED",
            "网络不可用，暂时不能提交业务",
            409,
            null,
        )
    }
    val imageTransferStage = ImageTransferProgress.stage(request.url.encodedPath)
    // The token is null when the path has no transfer stage, and it is still passed to end in the
    // finally block.
    val imageTransferToken = imageTransferStage?.let(ImageTransferProgress::begin)

    try {
        val response = if (isProtected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<StoreChildProcessPayload>()),
            ) { attemptRequest ->
                transport.executeBufferedWithReadRetry(attemptRequest)
            }
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // An error body may not be an envelope. In that case the code falls back to a
            // status-derived value, so a 502 with an HTML body yields code HTTP_502 and the
            // generic message.
            val envelope = runCatching {
                transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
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
        val envelope = try {
            transport.json.decodeFromString<ApiEnvelope<StoreChildProcessPayload>>(response.body)
        } catch (error: SerializationException) {
            // Malformed success bodies surface as ApiResponseException, which the later catch
            // rethrows unchanged, so they skip interlock and cancellation handling.
            throw ApiResponseException(error)
        }
        return envelope.data
    } catch (error: ApiException) {
        // A lost or busy payment interlock invalidates the current payment window,
        // except when the failing call is the lock request itself.
        if (
            error.code in setOf(
                "PAYMENT_INTERLOCK_BUSY",
                "PAYMENT_INTERLOCK_LOST",
            ) &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            // The rejection is reported with the identity captured before the request, which may
            // be null.
            transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // This rethrows cancellation if the coroutine was cancelled, so an IO failure caused by
        // cancellation is not reported as a network error.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(imageTransferToken)
    }
}
