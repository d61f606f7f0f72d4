/*
 * Sends one bootstrap HTTP request and turns the buffered response into a BootstrapPayload or a
 * typed exception. Protected calls first register with the transport's cancellation boundary,
 * require a stored token, and add auth and payment-interlock headers. They may also run through
 * the online recovery path, while unprotected calls go straight to the read-retry executor. Any
 * ApiException is reported back to the boundary, and image transfer progress is closed on every
 * exit.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.data.security.AccessTokenStore
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import com.zendalia.deviceinfo.data.OnlineRequestResolution
import com.zendalia.deviceinfo.printer.PrinterLogoRequest
import com.zendalia.deviceinfo.printer.PrinterLogoSettings
import com.zendalia.deviceinfo.printer.PrinterLogoUploadRequest

/**
 * The open base of the API clients: the typed execute, post and put over built requests, the
 * support token, and the calls that callers reach through this type.
 */
open class EggApiCoreClient(
    tokenStore: AccessTokenStore,
    client: OkHttpClient,
    baseUrl: String,
) : EggApiTransport(tokenStore, client, baseUrl) {
    private val transport: EggApiTransport get() = this
    internal val identityContentClient: OkHttpClient get() = client

    protected suspend inline fun <reified T> execute(authenticated: Boolean, request: Request): T =
        execute(request.newBuilder(), authenticated)

    protected suspend inline fun <reified T> post(authenticated: Boolean, request: Request): T =
        execute(request.newBuilder(), authenticated)

    protected suspend inline fun <reified T> put(authenticated: Boolean, request: Request): T =
        execute(request.newBuilder(), authenticated)

    protected suspend fun <T> execute(requestBuilder: Request.Builder, serializer: KSerializer<T>): T =
        withContext(Dispatchers.IO) {
            executeBuilderBody(true, requestBuilder) { body -> json.decodeFromString(ApiEnvelope.serializer(serializer), body).data }
        }

    suspend fun supportToken(): String = SupportExchangeToken(this)()

    suspend fun bootstrap(): BootstrapPayload = withContext(Dispatchers.IO) {
        executeBootstrap(true, transport, Request.Builder().url(url("/api/v1/bootstrap")).get())
    }

    suspend fun userNotifications(beforeId: Long?): UserNotificationListPayload = withContext(Dispatchers.IO) {
        val query = beforeId?.let { "?beforeId=$it" }.orEmpty()
        executeUserNotifications(true, transport, Request.Builder().url(url("/api/v1/notifications$query")).get())
    }

    suspend fun printerLogo(): PrinterLogoSettings = withContext(Dispatchers.IO) {
        printerLogoRequest(true, transport, Request.Builder().url(url("/api/v1/store/printer-logo")).get())
    }

    internal suspend fun printerLogoAuthorization(request: PrinterLogoUploadRequest): FileUploadAuthorizationPayload = withContext(Dispatchers.IO) {
        val body = json.encodeToString(PrinterLogoUploadRequest.serializer(), request).toRequestBody(EGG_API_JSON_MEDIA_TYPE)
        PrinterLogoAuthorizationPost(true, transport, Request.Builder().url(url("/api/v1/store/printer-logo/upload-authorizations")).post(body))(this)
    }

    suspend fun recoverPrinterLogo(fileKey: String): RechargeEvidenceFilePayload = withContext(Dispatchers.IO) {
        recoverPrinterLogoPost(true, Request.Builder().url(url("/api/v1/store/printer-logo/files/$fileKey/confirm")).post(EMPTY_JSON_BODY))
    }

    suspend fun savePrinterLogo(request: PrinterLogoRequest): PrinterLogoSettings = withContext(Dispatchers.IO) {
        val body = json.encodeToString(PrinterLogoRequest.serializer(), request).toRequestBody(EGG_API_JSON_MEDIA_TYPE)
        savePrinterLogoPut(transport, true, Request.Builder().url(url("/api/v1/store/printer-logo")).put(body))
    }

    suspend fun deliveryClosingPreview(taskKey: String, history: Boolean = false): DeliveryClosingPreviewPayload = withContext(Dispatchers.IO) {
        executeDeliveryClosingPreview(this, true, transport, Request.Builder().url(url("/api/v1/store/tasks/$taskKey/delivery-closing-preview?history=$history")).get())
    }

    // The server's record of an earlier write, looked up by its client request id.
    suspend fun resolveClientRequest(requestId: String): OnlineRequestResolution = withContext(Dispatchers.IO) {
        resolveClientRequestPost(true, Request.Builder().url(url("/api/v1/client-requests/$requestId/resolve")).post(EMPTY_JSON_BODY))
    }


    /**
     * Sends one authenticated request on the IO dispatcher and returns the
     * PurchaseReceiptPaymentLedgerPayload from the data field of its JSON envelope. The caller's
     * Request.Builder is changed in place: it gets the bearer token, the interlock header, the payment
     * window token, device context and fixed JSON and no-store headers before it is built. If online
     * recovery is set, the request runs through it, with the buffered read-retry executor passed in as
     * the call to use. Otherwise it goes straight to the transport. Failures become ApiException,
     * ApiResponseException or ApiNetworkException.
     
     */
    suspend fun recordPurchaseReceiptPaymentLedger(builder: Request.Builder): PurchaseReceiptPaymentLedgerPayload =
        withContext(Dispatchers.IO) {
            // Fixed to true, so every step guarded by it below runs.
            val protected = true
            //Guard
            val cancellationGuardClaim = if (protected) {
                // The builder is built here only to read the path, before any auth headers are
                // added.
                transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
            } else {
                null
            }

            if (protected) {
                // A missing token fails with status 401 before any network work or claim release.
                val token = transport.tokenStore.load()
                    ?: throw ApiException("UNAUTHORIZED", "\u8bf7\u5148\u767b\u5f55", 401, null)

                builder.header("Authorization", "Bearer $token")
                builder.header("X-Payment-Interlock-Protocol", "1")
                PaymentWindowToken.bind(builder)
            }

            attachSupportDeviceContext(builder, transport.deviceContextProvider)
            val semanticRequest = builder.header("Accept", "application/json").header("X-Employee-Access-Protocol", "1").header("Cache-Control", "no-store").build()

            // Offline, only requests that isBusinessReadRequest counts as reads, or paths ending
            // in /resolve, may go out. Everything else is refused with 409.
            if (protected && transport.onlineRecovery != null && !isBusinessReadRequest(semanticRequest.method, semanticRequest.url.encodedPath) &&
                !OnlineNetworkState.available.value && !semanticRequest.url.encodedPath.endsWith("/resolve")
            ) {
                throw ApiException("ONLINE_NETWORK_REQUIRED", "\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u6682\u65f6\u4e0d\u80fd\u63d0\u4ea4\u4e1a\u52a1", 409, null)
            }

            // Only paths with a transfer stage report progress
            val transferToken = ImageTransferProgress.stage(semanticRequest.url.encodedPath)?.let { ImageTransferProgress.begin(it) }
            try {
                val response = if (protected && transport.onlineRecovery != null) {
                    transport.onlineRecovery!!.executeHttp(
                        semanticRequest,
                        ApiEnvelopeDecoder(transport, typeOf<PurchaseReceiptPaymentLedgerPayload>()),
                        ReadRetryExecutor(transport)
                    )
                } else {
                    transport.executeBufferedWithReadRetry(semanticRequest)
                }

                if (response.isSuccessful) {
                    try {
                        // A body that fails to decode becomes ApiResponseException, which the
                        // catch below rethrows untouched.
                        return@withContext transport.json.decodeFromString<ApiEnvelope<PurchaseReceiptPaymentLedgerPayload>>(response.body).data
                    } catch (e: SerializationException) {
                        throw ApiResponseException(e)
                    }
                }
                // An unparseable error body gives null, so the code falls back to the status. For
                // example, 503 gives HTTP_503.
                val error = try {
                    transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
                } catch (e: Throwable) {
                    null
                }
                throw ApiException(error?.error?.code ?: "HTTP_${response.code}", error?.error?.message ?: "\u670d\u52a1\u5668\u8fd4\u56de\u5f02\u5e38\u7ed3\u679c", response.code, error?.requestId ?: response.requestId, error?.error?.details?.openTaskCount, error?.error?.details?.paymentMethod, error?.error?.details?.requiredAmount, error?.error?.details?.availableAmount, response.retryAfterMillis)
            } catch (e: ApiException) {
                // A busy or lost interlock clears the payment window token, except on the lock
                // endpoint itself.
                if (e.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !semanticRequest.url.encodedPath.endsWith("/purchase-payment-lock")) {
                    PaymentWindowToken.reject()
                }
                if (protected) {
                    transport.cancellationBoundary?.rejected(cancellationGuardClaim, e)
                }
                throw e
            } catch (e: ApiResponseException) {
                throw e
            } catch (e: IOException) {
                // Rethrows cancellation instead of reporting it as a network error.
                coroutineContext.ensureActive()
                throw ApiNetworkException(e)
            } finally {
                // Ends progress on every exit path. The token is null when the path has no
                // transfer stage.
                ImageTransferProgress.end(transferToken)
            }
        }
    companion object {
        internal val EMPTY_JSON_BODY = "{}".toRequestBody(EGG_API_JSON_MEDIA_TYPE)
        val EMPLOYEE_IDENTITY_MIME_TYPES = setOf("image/jpeg", "image/png", "image/webp")
    }
}

/**
 * The builder must already carry its URL, because the encoded path is read before any headers are
 * added.
 */
private suspend fun CoroutineScope.executeBootstrap(
    protected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): BootstrapPayload {
    // The identity comes from the bare request path and stays null for unprotected calls; it is
    // handed back to the boundary only if an ApiException is thrown later.
    val cancellationIdentity = if (protected) {
        transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
    } else {
        null
    }
    if (protected) {
        // A missing token fails with a 401 ApiException before the request is built or sent.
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
    // When online recovery is configured, protected requests are refused while offline unless they
    // are business reads or their path ends in /resolve.
    if (protected && transport.onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    val imageTransfer = imageStage?.let { ImageTransferProgress.begin(it) }
    try {
        val bufferedResponse = if (protected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<PurchaseReceiptPaymentLedgerPayload>()),
                ReadRetryExecutor(transport),
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        // Only the data field of the success envelope is returned, and a body that fails to decode
        // becomes ApiResponseException.
        if (bufferedResponse.isSuccessful) {
            return try {
                transport.json.decodeFromString<ApiEnvelope<BootstrapPayload>>(bufferedResponse.body).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        }
        // The error body is parsed on a best-effort basis. If it does not decode, for example a
        // plain-text 503, the code falls back to HTTP_503 with the generic message.
        val errorEnvelope = runCatching {
            transport.json.decodeFromString<ApiErrorEnvelope>(bufferedResponse.body)
        }.getOrNull()
        val error = errorEnvelope?.error
        throw ApiException(
            error?.code ?: "HTTP_${bufferedResponse.code}",
            error?.message ?: "服务器返回异常结果",
            bufferedResponse.code,
            errorEnvelope?.requestId ?: bufferedResponse.requestId,
            error?.details?.openTaskCount,
            error?.details?.paymentMethod,
            error?.details?.requiredAmount,
            error?.details?.availableAmount,
            bufferedResponse.retryAfterMillis,
        )
    } catch (error: ApiException) {
        // On interlock errors the payment window token is rejected, except when the failing
        // request was the payment-lock call itself.
        if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST")) {
            val permitReleased = request.url.encodedPath.endsWith("/purchase-payment-lock")
            if (!permitReleased) PaymentWindowToken.reject()
        }
        if (protected) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
        throw error
    } catch (error: ApiResponseException) {
        // Response decoding failures pass through unchanged instead of being treated as network errors.
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this rethrows the cancellation instead of reporting the
        // IOException as ApiNetworkException.
        coroutineContext.ensureActive()
        throw ApiNetworkException(error)
    } finally {
        // imageTransfer is null when the path has no image stage, and it is still passed to end.
        ImageTransferProgress.end(imageTransfer)
    }
}
