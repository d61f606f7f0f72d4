/*
 * Runs one employee task-detail HTTP call and returns the decoded EmployeeTaskDetail. Protected
 * calls first tell the cancellation boundary, add bearer and payment-window headers, and are
 * refused while offline unless they are reads. The request then goes through online recovery or a
 * buffered read retry. Failures become ApiException with the server's error details,
 * ApiResponseException for an undecodable success body, or ApiNetworkException for I/O errors.
 * Image transfer progress brackets the send and is always ended.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request
import java.io.IOException

internal suspend fun EggApiTransport.executeEmployeeTaskDetail(
    scope: CoroutineScope,
    isProtected: Boolean,
    builder: Request.Builder,
): EmployeeTaskDetail {
    // Only protected requests with a boundary get an identity. It is passed to rejected() if the
    // call later fails with an ApiException.
    val cancellationIdentity: CancellationNetworkIdentity? = if (isProtected) {
        cancellationBoundary?.let { boundary ->
            val path = builder.build().url.encodedPath
            boundary.beforeRequest(path)
        }
    } else {
        null
    }
    if (isProtected) {
        // A missing token fails with status 401 before any header is added or network I/O happens.
        val accessToken = tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "\u8bf7\u5148\u767b\u5f55", 401, null)
        builder.header("Authorization", "Bearer $accessToken")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, deviceContextProvider)
    val prepared = builder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // All four conditions must hold to block the call with 409. For example, a protected write
    // sent while offline fails here without being sent, while a path ending in /resolve still goes
    // out.
    if (isProtected && onlineRecovery != null && !isBusinessReadRequest(
            prepared.method,
            prepared.url.encodedPath,
        ) && !OnlineNetworkState.available.value && !prepared.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u6682\u65f6\u4e0d\u80fd\u63d0\u4ea4\u4e1a\u52a1", 409, null)
    }
    val stage = ImageTransferProgress.stage(prepared.url.encodedPath)
    val imageStage = stage?.let(ImageTransferProgress::begin)
    return try {
        // executeHttp gets a reporting callback and the buffered retry as the function that
        // actually sends the call.
        val response = if (isProtected && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(
                prepared,
                ApiEnvelopeDecoder(this@executeEmployeeTaskDetail, typeOf<EmployeeTaskDetail>()),
                ReadRetryExecutor(this@executeEmployeeTaskDetail),
            )
        } else executeBufferedWithReadRetry(prepared)
        if (response.isSuccessful) return try {
            json.decodeFromString(
                ApiEnvelope.serializer(EmployeeTaskDetail.serializer()),
                response.body,
            ).data
        } catch (error: SerializationException) {
            throw ApiResponseException(error)
        }
        // If the error body cannot be parsed, the code falls back to the status, such as HTTP_503,
        // and the request id comes from the response.
        val envelope = runCatching {
            json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
        }.getOrNull()
        throw ApiException(
            code = envelope?.error?.code ?: "HTTP_${response.code}",
            message = envelope?.error?.message ?: "\u670d\u52a1\u5668\u8fd4\u56de\u5f02\u5e38\u7ed3\u679c",
            statusCode = response.code,
            requestId = envelope?.requestId ?: response.requestId,
            openTaskCount = envelope?.error?.details?.openTaskCount,
            paymentMethod = envelope?.error?.details?.paymentMethod,
            requiredAmount = envelope?.error?.details?.requiredAmount,
            availableAmount = envelope?.error?.details?.availableAmount,
            retryAfterMillis = response.retryAfterMillis,
        )
    } catch (error: ApiException) {
        val safeClear = setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST")
        // Busy or lost interlock errors drop the payment window token, except when the failing
        // request was the lock request itself.
        if (error.code in safeClear && !prepared.url.encodedPath.endsWith("/purchase-payment-lock")) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            cancellationBoundary?.rejected(cancellationIdentity, error)
        }
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the scope was cancelled, this rethrows cancellation so it is not reported as a
        // network failure.
        scope.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(imageStage)
    }
}
