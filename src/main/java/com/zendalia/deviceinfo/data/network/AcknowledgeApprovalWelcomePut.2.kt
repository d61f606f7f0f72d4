/*
 * Sends one request from the supplied builder and returns the reply's data field as a map of
 * strings to booleans. acknowledge adds headers, applies an offline guard and tracks
 * image-transfer progress around send, which chains fetch, errorOf and decode. When isProtected is
 * set, it adds the stored bearer token, binds the payment window token and may route through
 * transport.onlineRecovery. Failures come out as ApiException, ApiResponseException or
 * ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class AcknowledgeApprovalWelcomePut(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder
) {
    suspend fun acknowledge(scope: CoroutineScope): Map<String, Boolean> {
        // The path is read from the builder before any headers are added, and the result is handed
        // back to rejected only when an ApiException escapes.
        val recoveryIdentity = if (isProtected) transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath) else null
        if (isProtected) {
            // With no stored token the call fails with a 401 ApiException before anything is sent.
            val token = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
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
        // Protected requests that are not business reads are refused while offline if online
        // recovery is configured, but paths ending in "/resolve" still go through.
        if (isProtected && transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
        // The token, possibly null, is always passed to end in the finally block.
        val imageToken = imageStage?.let(ImageTransferProgress::begin)
        return try {
            send(request)
        } catch (exception: ApiException) {
            // Payment interlock errors reject the window token, except on the lock endpoint
            // itself.
            if (exception.code in setOf(
                    "PAYMENT_INTERLOCK_BUSY",
                    "PAYMENT_INTERLOCK_LOST"
                ) &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) transport.cancellationBoundary?.rejected(recoveryIdentity, exception)
            throw exception
        } catch (responseError: ApiResponseException) {
            // Malformed responses are passed on as they are, not as network errors.
            throw responseError
        } catch (networkError: IOException) {
            // If the caller's scope was cancelled, ensureActive throws CancellationException here,
            // so cancellation is reported instead of a network error.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(networkError)
        } finally {
            ImageTransferProgress.end(imageToken)
        }
    }

    private suspend fun send(
        request: Request,
    ): Map<String, Boolean> {
        val response = fetch(request)
        if (!response.isSuccessful) throw errorOf(response)
        return decode(response)
    }

    private suspend fun fetch(
        request: Request,
    ): BufferedApiResponse {
        // Only protected requests use online recovery, and its lambda still sends through the same
        // read-retry executor.
        val recovery = if (isProtected) transport.onlineRecovery else null
        return if (recovery == null) {
            transport.executeBufferedWithReadRetry(request)
        } else {
            recovery.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<Map<String, Boolean>>())
            ) { protected -> transport.executeBufferedWithReadRetry(protected) }
        }
    }

    private fun errorOf(response: BufferedApiResponse): ApiException {
        val error = runCatching {
            transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
        }.getOrNull()
        return ApiException(
            code = error?.error?.code ?: "HTTP_${response.code}",
            message = error?.error?.message ?: "服务器返回异常结果",
            statusCode = response.code,
            requestId = error?.requestId ?: response.requestId,
            openTaskCount = error?.error?.details?.openTaskCount,
            paymentMethod = error?.error?.details?.paymentMethod,
            requiredAmount = error?.error?.details?.requiredAmount,
            availableAmount = error?.error?.details?.availableAmount,
            retryAfterMillis = response.retryAfterMillis
        )
    }

    private fun decode(response: BufferedApiResponse): Map<String, Boolean> {
        try {
            // Only the data field is returned, and a body that does not match the envelope raises
            // SerializationException, which is wrapped below.
            return transport.json.decodeFromString<ApiEnvelope<Map<String, Boolean>>>(
                response.body
            ).data
        } catch (decodeError: SerializationException) {
            throw ApiResponseException(decodeError)
        }
    }

}
