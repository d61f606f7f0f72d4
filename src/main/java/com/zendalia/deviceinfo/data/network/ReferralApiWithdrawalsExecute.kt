/*
 * Fetches one page of staff withdrawal records over HTTP and decodes the JSON envelope's data.
 * Protected calls check the cancellation boundary first, need a stored token, and add auth and
 * interlock headers. They may also be refused while offline, then run through online recovery,
 * which checks a recovered body as the page envelope. Unprotected calls use buffered execution
 * with read retry. Failures become ApiException, ApiResponseException or ApiNetworkException,
 * and image transfer progress is ended on every path.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request

private suspend fun referralApiWithdrawalsExecute(
    scope: CoroutineScope,
    protected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): ServicePointPage<StaffWithdrawalPayload> = with(transport) {
    // The boundary result is taken from the URL path before headers are added, and is passed back
    // to rejected() if an ApiException escapes later.
    val cancellation = if (protected) {
        cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (protected) {
        // A missing token fails with a 401-coded ApiException before any header, progress or
        // network work happens.
        val token = tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, deviceContextProvider)
    val request = builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    if (protected && onlineRecovery != null) {
        val path = request.url.encodedPath
        // The offline refusal only applies when onlineRecovery is set; business read requests and
        // paths ending in /resolve still go through.
        if (
            !isBusinessReadRequest(request.method, path) &&
            !OnlineNetworkState.available.value &&
            !path.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
    }
    val stage = ImageTransferProgress.stage(request.url.encodedPath)
    // progressToken is null when no stage matches the path, and end() in finally receives it
    // either way.
    val progressToken = stage?.let(ImageTransferProgress::begin)
    try {
        val response = if (protected && onlineRecovery != null) {
            onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<ServicePointPage<StaffWithdrawalPayload>>()),
                ReadRetryExecutor(transport),
            )
        } else {
            executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // Parse failures of the error body are dropped, so a non-JSON body still yields a code
            // such as HTTP_502 and the response's own requestId.
            val envelope = runCatching {
                json.decodeFromString<ApiErrorEnvelope>(response.body)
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
        try {
            json.decodeFromString<ApiEnvelope<ServicePointPage<StaffWithdrawalPayload>>>(response.body)
        } catch (e: SerializationException) {
            throw ApiResponseException(e)
        }.data
    } catch (error: ApiException) {
        // Busy or lost interlock errors reject the payment window token, except on the
        // lock-acquisition path itself.
        if (
            error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (protected) cancellationBoundary?.rejected(cancellation, error)
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the scope was cancelled, ensureActive throws cancellation here, so the IOException is
        // not reported as a network failure.
        scope.coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(progressToken)
    }
}
