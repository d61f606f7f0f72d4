/*
 * Builds, sends and decodes one ServicePointOrder request, adding to the Request.Builder it is
 * given. Protected requests first register an attempt with the cancellation boundary and get
 * bearer and interlock headers. They may also be refused while offline. Every request gets device
 * context and no-store headers. Protected requests with online recovery go through
 * recovery.executeHttp, and all others go straight to buffered read-retry. Non-success replies
 * become ApiException with parsed details, and IO failures become ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request
import com.zendalia.deviceinfo.data.OnlineRequestRecovery

class ServicePointOrderExecution(
    private val protectedRequest: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) : suspend (CoroutineScope) -> ServicePointOrder {
    override suspend fun invoke(scope: CoroutineScope): ServicePointOrder {
        // This stays null unless the request is protected and a boundary exists, and it is handed
        // back to rejected() when an ApiException occurs.
        var cancellationAttempt: CancellationNetworkIdentity? = null
        if (protectedRequest) {
            // Building here only reads the path, because the same builder receives more headers
            // and is built again for the final request.
            cancellationAttempt = transport.cancellationBoundary?.beforeRequest(
                builder.build().url.encodedPath,
            )
        }
        if (protectedRequest) {
            // A missing token fails with status 401 before any header is set or any network call
            // is made.
            val authToken: String = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401)
            builder.header("Authorization", "Bearer $authToken")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        com.zendalia.deviceinfo.data.network.attachSupportDeviceContext(
            builder = builder,
            provider = transport.deviceContextProvider,
        )
        val request = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        val recovery = transport.onlineRecovery
        // The offline gate applies only to protected, recovery-backed requests that are not
        // business reads. For example, when offline, a path ending in /resolve still proceeds,
        // while other such paths throw 409.
        if (
            protectedRequest &&
            recovery != null &&
            !isBusinessReadRequest(
                method = request.method,
                path = request.url.encodedPath,
            ) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException(
                code = "ONLINE_NETWORK_REQUIRED",
                message = "网络不可用，暂时不能提交业务",
                statusCode = 409,
            )
        }
        // stage() may return null, so imageTransferStage can be null, and end() receives it in
        // either case.
        val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
        val imageTransferStage = imageStage?.let(ImageTransferProgress::begin)
        return try {
            val response = if (protectedRequest && recovery != null) {
                recovery.executeHttp(
                    request,
                    ServicePointOrderDecoder(transport),
                    BufferedReadRetry(transport),
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (response.isSuccessful) {
                try {
                    // A success body that fails to decode becomes ApiResponseException, which the
                    // catch below rethrows unchanged.
                    transport.json.decodeFromString<ApiEnvelope<ServicePointOrder>>(response.body).data
                } catch (error: SerializationException) {
                    throw ApiResponseException(error)
                }
            } else {
                // If the error body cannot be parsed, this gives null, so the code falls back to
                // HTTP_ plus the status (for example HTTP_502) and the requestId falls back to
                // response.requestId.
                val error = runCatching {
                    transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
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
        } catch (error: ApiException) {
            // This also catches the ApiException built above. Interlock busy or lost rejects the
            // payment window token, except on the purchase-payment-lock path itself.
            if (
                error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (protectedRequest) {
                transport.cancellationBoundary?.rejected(cancellationAttempt, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the coroutine was cancelled, this throws CancellationException instead of
            // wrapping the IOException.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            // This runs after success and after every failure, so a stage that was begun is always
            // ended.
            ImageTransferProgress.end(imageTransferStage)
        }
    }
}

/*
 * Sends one order request and decodes the returned ServicePointOrder from an ApiEnvelope.
 * Protected calls get a bearer token, payment-interlock headers and a bound payment-window token.
 * While offline, they are refused unless they are business reads or resolve calls. When
 * onlineRecovery is configured, protected calls go through it; otherwise they use the transport's
 * buffered retrying executor. Failures become ApiException, ApiResponseException or
 * ApiNetworkException, and the image-transfer progress handle is always ended.
 */
internal suspend fun CoroutineScope.executeOrderRequest(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): ServicePointOrder {
    // The identity is taken from the path before any headers are added, and it is later handed to
    // rejected() when the call fails with an ApiException.
    val identity = if (isProtected) transport.cancellationBoundary?.beforeRequest(
        builder.build().url.encodedPath
    ) else null
    if (isProtected) {
        // A missing token fails with UNAUTHORIZED/401 before any network traffic.
        val token = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
        builder.header("Authorization", "Bearer $token")
        builder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(builder, transport.deviceContextProvider)
    val request = builder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // For example, a protected submission to a path not ending in /resolve, which
    // isBusinessReadRequest rejects, fails fast with 409 while OnlineNetworkState reports no
    // network.
    if (isProtected && transport.onlineRecovery != null && !isBusinessReadRequest(
            request.method,
            request.url.encodedPath
        ) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            "ONLINE_NETWORK_REQUIRED",
            "网络不可用，暂时不能提交业务",
            409,
            null
        )
    }
    val stage = ImageTransferProgress.stage(request.url.encodedPath)
    // A null stage gives a null handle, which is still passed to end() in the finally block.
    val uploadHandle = stage?.let(ImageTransferProgress::begin)
    return try {
        val response = if (isProtected && transport.onlineRecovery != null) {
            val onlineRecovery: OnlineRequestRecovery = transport.onlineRecovery!!
            // Recovery receives both a body decoder and the plain executor, so it can decode and
            // re-send on its own.
            onlineRecovery.executeHttp(
                request,
                { body ->
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(ServicePointOrder.serializer()),
                        body
                    ).data
                },
                { transport.executeBufferedWithReadRetry(it) },
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(ServicePointOrder.serializer()),
                    response.body
                ).data
            } catch (cause: SerializationException) {
                throw ApiResponseException(cause)
            }
        } else {
            // An unparseable error body falls back to generic values, so a 503 becomes code
            // "HTTP_503".
            val error = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            throw ApiException(
                error?.error?.code ?: "HTTP_${response.code}",
                error?.error?.message ?: "服务器返回异常结果",
                response.code,
                error?.requestId ?: response.requestId,
                error?.error?.details?.openTaskCount,
                error?.error?.details?.paymentMethod,
                error?.error?.details?.requiredAmount,
                error?.error?.details?.availableAmount,
                response.retryAfterMillis,
            )
        }
    } catch (cause: ApiException) {
        val body = request.url.encodedPath
        // Calls to the lock endpoint itself are excluded, so their busy or lost errors leave the
        // window token in place.
        if (cause.code in setOf(
                "PAYMENT_INTERLOCK_BUSY",
                "PAYMENT_INTERLOCK_LOST"
            ) && !body.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) transport.cancellationBoundary?.rejected(identity, cause)
        throw cause
    } catch (cause: ApiResponseException) {
        // Malformed responses pass through unchanged instead of being wrapped as network errors
        throw cause
    } catch (cause: IOException) {
        // If the scope was cancelled, this raises cancellation instead of reporting a network
        // error.
        ensureActive()
        throw ApiNetworkException(cause)
    } finally {
        ImageTransferProgress.end(uploadHandle)
    }
}
