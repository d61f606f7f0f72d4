/*
 * Sends one POST for a service-point order and returns the decoded ServicePointOrder or throws a
 * typed exception. For protected requests, invoke first registers with the cancellation boundary.
 * It then builds the request, starts transfer progress, runs the request through online recovery
 * or the read-retry path, and decodes the reply. Any exception from that run goes to
 * failOrderPost, which may reject the payment window token or report to the cancellation boundary
 * before rethrowing. The builder is held for the object's lifetime and is changed by every call.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request
import java.io.IOException

internal class OrderPostBlock(
    private val protectedRequest: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    /**
     * buildPostRequest runs outside the try, so its exceptions (missing token, offline refusal)
     * escape directly and never reach failOrderPost or the progress end.
     */
    suspend operator fun invoke(scope: CoroutineScope): ServicePointOrder {
        val cancellation = if (protectedRequest) {
            // The path comes from a throwaway build taken before auth headers are set; the
            // identity may be null and is only handed on to failOrderPost.
            transport.cancellationBoundary?.beforeRequest(
                path = builder.build().url.encodedPath,
            )
        } else {
            null
        }
        val request = buildPostRequest()
        // The token is null when the path has no transfer stage; end is still called with it in
        // finally.
        val progressToken = beginOrderPostProgress(request)
        return try {
            val bufferedResponse =
                executePost(request = request, protectedRequest = protectedRequest, transport = transport)
            orderFromResponse(response = bufferedResponse, transport = transport)
        } catch (rawError: Exception) {
            failOrderPost(
                error = rawError,
                requestForFailure = request,
                protectedRequest = protectedRequest,
                transport = transport,
                cancellation = cancellation,
                scope = scope,
            )
        } finally {
            ImageTransferProgress.end(progressToken)
        }
    }

    /**
     * Protected calls need a stored token, or an UNAUTHORIZED ApiException with status 401 is
     * thrown before any network work. Request.Builder.header replaces same-named values, so
     * repeated invokes do not pile up headers.
     */
    private fun buildPostRequest(): Request {
        if (protectedRequest) {
            val token = transport.tokenStore.load()
                ?: throw ApiException(
                    code = "UNAUTHORIZED",
                    message = "请先登录",
                    statusCode = 401,
                    requestId = null,
                )
            with(builder) {
                header("Authorization", "Bearer $token")
                header(
                    name = "X-Payment-Interlock-Protocol",
                    value = "1",
                )
                PaymentWindowToken.bind(builder = this)
            }
        }
        builder.attachSupportDeviceContext(
            provider = transport.deviceContextProvider,
        )
        return builder.header(name = "Accept", value = "application/json")
            .header(
                name = "X-Employee-Access-Protocol",
                value = "1",
            )
            .header(name = "Cache-Control", value = "no-store")
            .build()
            .also { request ->
                if (
                    protectedRequest &&
                    transport.onlineRecovery != null &&
                    !isBusinessReadRequest(
                        method = request.method,
                        path = request.url.encodedPath,
                    ) &&
                    !OnlineNetworkState.available.value &&
                    !request.url.encodedPath.endsWith("/resolve")
                ) {
                    // This is reached only when all hold: the request is protected, online
                    // recovery exists, it is not a business read, the network is down, and the
                    // path does not end in /resolve. For example, an offline protected POST to
                    // /orders is refused with 409, while /orders/resolve is still sent.
                    throw ApiException(
                        code = "ONLINE_NETWORK_REQUIRED",
                        message = "网络不可用，暂时不能提交业务",
                        statusCode = 409,
                        requestId = null,
                    )
                }
            }
    }

    /**
     * With online recovery on a protected call, executeHttp receives the request, a function
     * pulling the order out of the envelope body, and the read-retry executor. Otherwise the
     * read-retry executor runs alone.
     */
    private suspend fun executePost(
        request: Request,
        protectedRequest: Boolean,
        transport: EggApiTransport,
    ): BufferedApiResponse = if (protectedRequest && transport.onlineRecovery != null) {
        transport.onlineRecovery!!.executeHttp(
            request,
            { body: String ->
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(ServicePointOrder.serializer()),
                    body,
                ).data
            },
            transport::executeBufferedWithReadRetry,
        )
    } else {
        transport.executeBufferedWithReadRetry(request = request)
    }

    private fun beginOrderPostProgress(request: Request): String? =
        ImageTransferProgress.stage(path = request.url.encodedPath)?.let(ImageTransferProgress::begin)

    private fun orderFromResponse(
        response: BufferedApiResponse,
        transport: EggApiTransport,
    ): ServicePointOrder {
        // A SerializationException on a success body is wrapped as ApiResponseException, which
        // failOrderPost rethrows untouched.
        if (response.isSuccessful) {
            return try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(ServicePointOrder.serializer()),
                    response.body,
                ).data
            } catch (serializationError: SerializationException) {
                throw ApiResponseException(serializationError)
            }
        }
        // An unparseable error body gives null and fallbacks. For example, status 503 yields code
        // HTTP_503 and the response's own request id.
        val error = runCatching {
            transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
        }.getOrNull()
        throw ApiException(
            code = error?.error?.code ?: "HTTP_${response.code}",
            message = error?.error?.message ?: "服务器返回异常结果",
            statusCode = response.code,
            requestId = error?.requestId ?: response.requestId,
            openTaskCount = error?.error?.details?.openTaskCount,
            paymentMethod = error?.error?.details?.paymentMethod,
            requiredAmount = error?.error?.details?.requiredAmount,
            availableAmount = error?.error?.details?.availableAmount,
            retryAfterMillis = response.retryAfterMillis,
        )
    }

    private suspend fun failOrderPost(
        error: Exception,
        requestForFailure: Request,
        protectedRequest: Boolean,
        transport: EggApiTransport,
        cancellation: CancellationNetworkIdentity?,
        scope: CoroutineScope,
    ): ServicePointOrder {
        // An ApiException with a busy or lost interlock code rejects the payment window token,
        // unless the failing call was the purchase-payment-lock request itself.
        when (error) {
            is ApiException -> {
                if (
                    error.code in setOf(
                        "PAYMENT_INTERLOCK_BUSY",
                        "PAYMENT_INTERLOCK_LOST",
                    ) &&
                    !requestForFailure.url.encodedPath.endsWith("/purchase-payment-lock")
                ) {
                    PaymentWindowToken.reject()
                }
                if (protectedRequest) transport.cancellationBoundary?.rejected(cancellation, error)
            }
            is ApiResponseException -> throw error
            is IOException -> {
                // If the scope was cancelled, this throws cancellation instead of reporting a
                // network error.
                scope.coroutineContext.ensureActive()
                throw ApiNetworkException(cause = error)
            }
        }
        // Every path throws, so the declared return type is never produced. ApiException and
        // unmatched exceptions are rethrown unchanged.
        throw error
    }
}
