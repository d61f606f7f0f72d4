/*
 * Sends a tutorial-completion request and returns the decoded completion, turning every failure
 * into an API exception. invoke registers protected calls with the cancellation boundary and then
 * calls prepareRequest, which writes auth, device context and fixed headers into the injected
 * builder. Next, fetch executes the request, through online recovery when a protected call has it
 * configured. Last, parse decodes the success envelope or builds an ApiException from the error
 * body.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request

internal class TutorialApiCompleteRequest(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder
) {
    suspend operator fun invoke(scope: CoroutineScope): TutorialCompletion {
        // The boundary sees the path before any headers are added. Its returned identity is passed
        // back to rejected if the call later fails with an ApiException.
        val cancellationIdentity = if (isProtected) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
        val request = prepareRequest()
        // Progress is tracked only when stage yields a value for this path. The finally block
        // always calls end, passing null when nothing began.
        val progressToken = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
        return try {
            parse(fetch(request))
        } catch (exception: ApiException) {
            // Interlock busy or lost errors call PaymentWindowToken.reject, except when the lock
            // purchase itself failed. The exception is rethrown unchanged either way.
            if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) PaymentWindowToken.reject()
            if (isProtected) transport.cancellationBoundary?.rejected(cancellationIdentity, exception)
            throw exception
        } catch (exception: ApiResponseException) {
            throw exception
        } catch (exception: IOException) {
            // A cancelled scope makes ensureActive throw CancellationException, so cancellation is
            // not reported as ApiNetworkException. Otherwise the I/O error is wrapped.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(exception)
        } finally {
            ImageTransferProgress.end(progressToken)
        }
    }

    private fun prepareRequest(): Request {
        if (isProtected) {
            // A protected call with no stored token fails locally with 401, before any network
            // work.
            val token = transport.tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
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
        // When recovery exists and the network is offline, a protected request fails with 409
        // ONLINE_NETWORK_REQUIRED unless isBusinessReadRequest accepts it or its path ends in
        // /resolve.
        if (isProtected &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        return request
    }

    private suspend fun fetch(request: Request): BufferedApiResponse {
        val recovery = transport.onlineRecovery
        return if (isProtected && recovery != null) {
            // Recovery receives its own decoder for the completion envelope and the transport's
            // retrying executor to perform the call.
            recovery.executeHttp(
                request,
                { body -> transport.json.decodeFromString(ApiEnvelope.serializer(TutorialCompletion.serializer()), body).data },
                transport::executeBufferedWithReadRetry
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
    }

    private fun parse(response: BufferedApiResponse): TutorialCompletion {
        if (response.isSuccessful) {
            try {
                return transport.json.decodeFromString<ApiEnvelope<TutorialCompletion>>(response.body).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        }
        // An undecodable error body gives null, so the code falls back to HTTP_<status>, a generic
        // message and the response's request id. For example, a 502 with an HTML body becomes
        // HTTP_502.
        val envelope = runCatching { transport.json.decodeFromString<ApiErrorEnvelope>(response.body) }.getOrNull()
        throw ApiException(
            envelope?.error?.code ?: "HTTP_${response.code}",
            envelope?.error?.message ?: "服务器返回异常结果",
            response.code,
            envelope?.requestId ?: response.requestId,
            envelope?.error?.details?.openTaskCount,
            envelope?.error?.details?.paymentMethod,
            envelope?.error?.details?.requiredAmount,
            envelope?.error?.details?.availableAmount,
            response.retryAfterMillis
        )
    }
}
