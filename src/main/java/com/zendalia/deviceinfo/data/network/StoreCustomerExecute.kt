/*
 * Sends one HTTP request and returns its StoreCustomerPayload. Protected calls first register with
 * the cancellation boundary, then get the stored bearer token and the payment-interlock headers,
 * and protected writes are refused while offline. The response goes through the online-recovery
 * wrapper when one exists, and is then decoded from either the success envelope or the error
 * envelope. Failures are sorted by type: ApiException also notifies the boundary and payment
 * window, I/O errors become ApiNetworkException, and image-transfer tracking always ends.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

suspend fun EggApiTransport.executeStoreCustomer(
    scope: CoroutineScope,
    isProtected: Boolean,
    builder: Request.Builder,
): StoreCustomerPayload {
    // Stays null for unprotected calls or when no boundary exists; it is later passed to rejected
    // as is.
    var identity: CancellationNetworkIdentity? = null
    if (isProtected) {
        // build() is used here only to read the path, so the builder must already have a URL set,
        // or OkHttp throws.
        cancellationBoundary?.let { boundary ->
            identity = boundary.beforeRequest(builder.build().url.encodedPath)
        }
    }
    if (isProtected) {
        val accessToken = tokenStore.load() ?: throw ApiException(
            "UNAUTHORIZED",
            "请先登录",
            401,
        )
        builder.header("Authorization", "Bearer $accessToken")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, deviceContextProvider)
    val request = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Writes are refused while offline; read requests and "/resolve" calls may still go out.
    if (isProtected && onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            code = "ONLINE_NETWORK_REQUIRED",
            message = "网络不可用，暂时不能提交业务",
            statusCode = 409,
        )
    }
    val imageTransferStage = ImageTransferProgress.stage(request.url.encodedPath)
    val imageTransferToken = imageTransferStage?.let(ImageTransferProgress::begin)
    return try {
        // The request is passed into executeHttp, which hands it back as value for the buffered
        // retrying call.
        val response = if (isProtected && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(request, { _ -> }) { value ->
                executeBufferedWithReadRetry(value)
            }
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // Decode failures are swallowed, so a non-JSON error body still yields an ApiException
            // with fallback values, for example code "HTTP_502" and status 502.
            val envelope = runCatching {
                json.decodeFromString<ApiErrorEnvelope>(response.body)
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
        // Only serialization failures are wrapped, and the ApiResponseException branch below
        // rethrows them without notifying the boundary.
        try {
            json.decodeFromString<ApiEnvelope<StoreCustomerPayload>>(response.body).data
        } catch (cause: SerializationException) {
            throw ApiResponseException(cause)
        }
    } catch (error: ApiException) {
        // A "PAYMENT_INTERLOCK_LOST" error on any path not ending in "/purchase-payment-lock"
        // calls reject. The same code on the lock path itself does not.
        if (setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST").contains(error.code) &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            cancellationBoundary?.rejected(identity, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the scope was cancelled, this throws its cancellation, so the I/O error is not
        // reported as a network failure.
        scope.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        // Runs on every exit path, including when the token is null because the path had no stage.
        ImageTransferProgress.end(imageTransferToken)
    }
}
