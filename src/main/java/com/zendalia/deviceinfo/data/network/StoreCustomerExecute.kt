/*
 * Runs one store-customer API call from a prepared Request.Builder and returns the decoded
 * payload. For protected calls it first registers with the cancellation boundary, then adds bearer
 * and payment-interlock headers, and sends the request through online recovery when one is
 * configured. Otherwise it uses the transport's buffered execution with read retry. A non-success
 * response becomes an ApiException built from the error envelope, and on the way out the payment
 * window token and the boundary are told of the rejection. Image-transfer progress is started
 * before the call and always ended in finally.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class StoreCustomerExecute(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder
) : suspend (CoroutineScope) -> StoreCustomerPayload {
    override suspend fun invoke(scope: CoroutineScope): StoreCustomerPayload {
        // Stays null for unprotected calls or when no boundary is configured, and is later handed
        // to rejected() as is.
        var boundaryIdentity: CancellationNetworkIdentity? = null
        if (isProtected) {
            transport.cancellationBoundary?.let {
                // The builder is built here only to read the URL path; it is built again below
                // after the headers are added.
                boundaryIdentity = it.beforeRequest(
                    builder.build().url.encodedPath
                )
            }
        }
        if (isProtected) {
            // A missing token fails with a 401 ApiException before any network work starts.
            val token = transport.tokenStore.load()
                ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        builder.attachSupportDeviceContext(transport.deviceContextProvider)
        val request = builder
            .header("Accept", "application/json")
            .header("X-Employee-Access-Protocol", "1")
            .header("Cache-Control", "no-store")
            .build()
        // Applies only to protected calls with online recovery configured. A request that
        // isBusinessReadRequest does not accept, sent while OnlineNetworkState.available is false
        // and with a path not ending in /resolve, fails here with 409 before any transfer progress
        // begins.
        val sensitiveOnlineWrite = isProtected &&
            transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        if (sensitiveOnlineWrite) {
            throw ApiException(
                "ONLINE_NETWORK_REQUIRED",
                "网络不可用，暂时不能提交业务",
                409,
                null
            )
        }
        // Progress token for image uploads; null when the path has no transfer stage.
        val transferToken = ImageTransferProgress.stage(request.url.encodedPath)
            ?.let(ImageTransferProgress::begin)
        // The transfer token is obtained before the try, so finally always ends it, even when the
        // token is null.
        try {
            val onlineRecovery = transport.onlineRecovery
            // Only protected calls with online recovery use executeHttp, which gets a body reader
            // and a buffered-request function to run the call itself.
            val response = if (isProtected && onlineRecovery != null) {
                onlineRecovery.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<StoreCustomerPayload>()),
                    ReadRetryExecutor(transport)
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (!response.isSuccessful) {
                // A failed error-body decode yields null, so fallbacks apply: a 503 with a
                // non-JSON body gives code "HTTP_503", the generic message, and the response's own
                // requestId.
                val envelope = runCatching {
                    transport.json.decodeFromString(
                        ApiErrorEnvelope.serializer(),
                        response.body
                    )
                }.getOrNull()
                throw ApiException(
                    envelope?.error?.code ?: "HTTP_${response.code}",
                    envelope?.error?.message ?: "服务器返回异常结果",
                    response.code,
                    envelope?.requestId ?: response.requestId,
                    envelope?.error?.details?.openTaskCount,
                    envelope?.error
                        ?.details
                        ?.paymentMethod,
                    envelope?.error
                        ?.details
                        ?.requiredAmount,
                    envelope?.error
                        ?.details
                        ?.availableAmount,
                    response.retryAfterMillis
                )
            }
            val decoded = try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(StoreCustomerPayload.serializer()),
                    response.body
                )
            } catch (throwable: SerializationException) {
                // Malformed success bodies surface as ApiResponseException, which the catch below
                // rethrows without touching the payment window token or the boundary.
                throw ApiResponseException(throwable)
            }
            return decoded.data
        } catch (throwable: ApiException) {
            // Interlock busy or lost errors reject the payment window token, except when the
            // failing call is the purchase-payment-lock endpoint itself.
            if (setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST").contains(throwable.code) &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) {
                transport.cancellationBoundary?.rejected(
                    boundaryIdentity,
                    throwable
                )
            }
            throw throwable
        } catch (throwable: ApiResponseException) {
            throw throwable
        } catch (throwable: IOException) {
            // If the scope was cancelled, this throws cancellation instead, so an IOException
            // caused by cancellation is not reported as ApiNetworkException.
            scope.ensureActive()
            throw ApiNetworkException(throwable)
        } finally {
            ImageTransferProgress.end(transferToken)
        }
    }
}

/*
 * Sends one HTTP request and returns its StoreCustomerPayload. Protected calls first register with
 * the cancellation boundary, then get the stored bearer token and the payment-interlock headers,
 * and protected writes are refused while offline. The response goes through the online-recovery
 * wrapper when one exists, and is then decoded from either the success envelope or the error
 * envelope. Failures are sorted by type: ApiException also notifies the boundary and payment
 * window, I/O errors become ApiNetworkException, and image-transfer tracking always ends.
 */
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
