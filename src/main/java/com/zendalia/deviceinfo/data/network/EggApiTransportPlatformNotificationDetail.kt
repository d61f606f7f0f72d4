/*
 * Runs one platform-notification detail request and returns its decoded payload. Protected calls
 * first pass the cancellation boundary, then get the stored bearer token, the payment-window
 * binding and an offline check. The built request goes through online recovery when it is set, and
 * otherwise through a buffered read-retry call. Failures leave as ApiException,
 * ApiResponseException or ApiNetworkException, and the image-transfer stage is ended in the
 * finally block.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend inline fun EggApiTransport.platformNotificationDetailExecute(
    protectedCall: Boolean,
    builder: Request.Builder
): PlatformNotificationPayload {
    // 解析本次网络请求的 identity；失败不会进入传输层。
    val cancellationIdentity: CancellationNetworkIdentity? = if (protectedCall) {
        // The boundary sees only the encoded path, taken from a separate build made before any
        // headers are added; a null boundary leaves the identity null.
        cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    // A missing token throws 401 before the try block, so the boundary's rejected hook is not
    // called and no transfer stage has begun.
    if (protectedCall) {
        // 令牌只读取一次并原样用于本次请求。
        val token = tokenStore.load() ?: throw ApiException(
            "UNAUTHORIZED",
            "请先登录",
            statusCode = HttpURLConnection.HTTP_UNAUTHORIZED,
            requestId = null
        )
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, deviceContextProvider)
    val request = builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Only when online recovery exists do offline protected requests fail fast with 409; business
    // reads and paths ending in /resolve still go out.
    if (protectedCall &&
        onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            "ONLINE_NETWORK_REQUIRED",
            "网络不可用，暂时不能提交业务",
            statusCode = 409,
            requestId = null
        )
    }
    // This is null when the path has no transfer stage, and finally passes it to end either way.
    val transferStageToken = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
    return try {
        // Recovery gets its own body decoder and a lambda for re-sending a request; the response
        // it returns is still decoded below.
        val response = if (protectedCall && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(
                request,
                { body: String ->
                    json.decodeFromString<ApiEnvelope<PlatformNotificationPayload>>(body).data
                },
                { retryRequest -> executeBufferedWithReadRetry(retryRequest) }
            )
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            try {
                json.decodeFromString<ApiEnvelope<PlatformNotificationPayload>>(response.body).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        } else {
            // An unparseable error body falls back, so a 502 with an HTML body gives code HTTP_502
            // and the response's own requestId.
            val errorEnvelope = runCatching {
                json.decodeFromString<ApiErrorEnvelope>(response.body)
            }.getOrNull()
            throw ApiException(
                errorEnvelope?.error?.code ?: "HTTP_${response.code}",
                errorEnvelope?.error?.message ?: "服务器返回异常结果",
                statusCode = response.code,
                requestId = errorEnvelope?.requestId ?: response.requestId,
                openTaskCount = errorEnvelope?.error?.details?.openTaskCount,
                paymentMethod = errorEnvelope?.error?.details?.paymentMethod,
                requiredAmount = errorEnvelope?.error?.details?.requiredAmount,
                availableAmount = errorEnvelope?.error?.details?.availableAmount,
                retryAfterMillis = response.retryAfterMillis
            )
        }
    } catch (exception: ApiException) {
        // Interlock busy or lost errors reject the payment window token, except on the
        // purchase-payment-lock path itself.
        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protectedCall) cancellationBoundary?.rejected(cancellationIdentity, exception)
        throw exception
    } catch (exception: ApiResponseException) {
        // 响应解析异常原样抛出，不按网络异常包装。
        throw exception
    } catch (exception: IOException) {
        // If the coroutine was cancelled, this throws cancellation instead of reporting an
        // ApiNetworkException.
        currentCoroutineContext().ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        ImageTransferProgress.end(transferStageToken)
    }
}
