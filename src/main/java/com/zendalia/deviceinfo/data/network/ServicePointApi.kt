/*
 * Sends a prepared OkHttp request and decodes the successful JSON envelope into a
 * RechargeEvidenceFilePayload. Authenticated calls first register with the cancellation boundary,
 * then gain a bearer token, interlock headers and the payment window token. Device context and
 * fixed headers are added to every call. The request then passes an offline guard and image
 * progress tracking, and runs through online recovery when it is configured, otherwise through a
 * buffered retry. Error bodies become ApiException, which also clears payment and boundary state
 * before it is rethrown.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import com.zendalia.deviceinfo.BuildConfig
import com.zendalia.deviceinfo.data.security.AccessTokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.serializer
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The store's service-point (recharge) calls: balance, packages, ledger, orders, recharge issues
 * and the appeal with its evidence photos.
 */
class ServicePointApi(
    tokenStore: AccessTokenStore,
    client: OkHttpClient = createDefaultEggApiHttpClient(BuildConfig.DEBUG),
    baseUrl: String = ApiBaseUrl.value,
) : EggApiTransport(tokenStore, client, baseUrl) {
    private fun at(path: String) = Request.Builder().url(url(path))

    private inline fun <reified B> jsonBody(value: B) =
        json.encodeToString(serializer<B>(), value).toRequestBody(EGG_API_JSON_MEDIA_TYPE)

    fun getEnvironmentIdentity(): String = environmentIdentity

    suspend fun account(): ServicePointAccount = withContext(Dispatchers.IO) {
        AccountExecution(true, this@ServicePointApi, at("/api/v1/store/service-points/account").get())(this)
    }

    suspend fun packages(includeTestAmounts: Boolean): List<ServicePointPackage> = withContext(Dispatchers.IO) {
        executePackages(true, Request.Builder().url(url("/api/v1/store/service-points/packages").toHttpUrl().newBuilder().addQueryParameter("includeTest", includeTestAmounts.toString()).build()).get())
    }

    suspend fun ledger(page: Int): ServicePointPage<ServicePointEntry> = withContext(Dispatchers.IO) {
        LedgerExecuteCall(true, this@ServicePointApi, Request.Builder().url(url("/api/v1/store/service-points/ledger").toHttpUrl().newBuilder().addQueryParameter("page", page.toString()).build()).get())(this)
    }

    suspend fun create(request: ServicePointOrderRequest): ServicePointOrder = withContext(Dispatchers.IO) {
        postServicePointOrder(true, this@ServicePointApi, at("/api/v1/store/service-points/orders").post(jsonBody(request)))
    }

    suspend fun byRequest(requestId: String): ServicePointOrder = withContext(Dispatchers.IO) {
        ServicePointOrderExecution(true, this@ServicePointApi, at("/api/v1/store/service-points/orders/by-request/$requestId").get())(this)
    }

    // action is refresh or close.
    suspend fun order(id: String, action: String): ServicePointOrder = withContext(Dispatchers.IO) {
        OrderPostBlock(true, this@ServicePointApi, at("/api/v1/store/service-points/orders/$id/$action").post(jsonBody(emptyMap<String, String>())))(this)
    }

    suspend fun rechargeIssues(): List<RechargeIssuePayload> = withContext(Dispatchers.IO) {
        rechargeIssuesExecute(true, at("/api/v1/store/service-points/recharge-issues").get())
    }

    suspend fun appeal(request: RechargeAppealRequest): HelpRequestDetailPayload = withContext(Dispatchers.IO) {
        AppealRequestBlock(true, this@ServicePointApi, at("/api/v1/store/service-points/appeals").post(jsonBody(request))).run(this)
    }

    suspend fun evidenceAuthorization(request: EmployeeIdentityUploadAuthorizationRequest): FileUploadAuthorizationPayload = withContext(Dispatchers.IO) {
        evidenceAuthorizationPost(true, this@ServicePointApi, at("/api/v1/store/service-points/evidence/upload-authorizations").post(jsonBody(request)))
    }

    suspend fun uploadQiniu(authorization: FileUploadAuthorizationPayload, bytes: ByteArray): QiniuUploadPayload =
        uploadImageBytes(authorization, bytes, "evidence")

    suspend fun recoverEvidence(photoId: String): RechargeEvidenceFilePayload = withContext(Dispatchers.IO) {
        postRecoverEvidence(this@ServicePointApi, true, at("/api/v1/store/service-points/evidence/$photoId/confirm").post(jsonBody(emptyMap<String, String>())))
    }
}

internal suspend fun CoroutineScope.postRecoverEvidence(
    transport: EggApiTransport,
    authenticated: Boolean,
    requestBuilder: Request.Builder
): RechargeEvidenceFilePayload {
    // Stays null when the call is unauthenticated or there is no cancellation boundary, and is
    // handed to rejected() as it is.
    var identity: CancellationNetworkIdentity? = null
    if (authenticated) {
        // Only the path is read from this build, so the headers added below do not affect it.
        val path = requestBuilder.build().url.encodedPath
        identity = transport.cancellationBoundary?.beforeRequest(path)
    }
    if (authenticated) {
        // A missing token fails with status 401 before any network I/O and outside the try block.
        val accessToken = transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "\u8bf7\u5148\u767b\u5f55", 401)
        requestBuilder.header("Authorization", "Bearer $accessToken")
        requestBuilder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(requestBuilder)
    }
    attachSupportDeviceContext(requestBuilder, transport.deviceContextProvider)
    val request = requestBuilder.header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    // Authenticated non-read calls are refused while offline, but only when online recovery exists
    // and the path does not end in /resolve. For example, an evidence POST made offline throws
    // ONLINE_NETWORK_REQUIRED with status 409 before it is sent.
    if (
        authenticated &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException(
            code = "ONLINE_NETWORK_REQUIRED",
            message = "\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u6682\u65f6\u4e0d\u80fd\u63d0\u4ea4\u4e1a\u52a1",
            statusCode = 409
        )
    }
    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    // Paths with no image stage give a null token, and end() in the finally block still receives
    // it.
    val imageToken = imageStage?.let(ImageTransferProgress::begin)
    return try {
        val recovery = transport.onlineRecovery
        val result = if (authenticated && recovery != null) {
            val progress = ApiEnvelopeDecoder(transport, typeOf<RechargeEvidenceFilePayload>())
            // The handler gets currentRequest, which may differ from the original request, so it
            // is built per attempt.
            recovery.executeHttp(request, progress) { currentRequest -> transport.executeBufferedWithReadRetry(currentRequest) }
        } else transport.executeBufferedWithReadRetry(request)
        if (result.isSuccessful) {
            try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(RechargeEvidenceFilePayload.serializer()),
                    result.body
                ).data
            } catch (throwable: SerializationException) {
                throw ApiResponseException(throwable)
            }
        } else {
            // Parsing the error body is best effort. A 503 with a non-JSON body yields code
            // HTTP_503 and the transport's requestId.
            val envelope = runCatching {
                transport.json.decodeFromString(
                    ApiErrorEnvelope.serializer(),
                    result.body
                )
            }.getOrNull()
            throw ApiException(
                code = envelope?.error?.code ?: "HTTP_${result.code}",
                message = envelope?.error?.message ?: "\u670d\u52a1\u5668\u8fd4\u56de\u5f02\u5e38\u7ed3\u679c",
                statusCode = result.code,
                requestId = envelope?.requestId ?: result.requestId,
                openTaskCount = envelope?.error?.details?.openTaskCount,
                paymentMethod = envelope?.error?.details?.paymentMethod,
                requiredAmount = envelope?.error?.details?.requiredAmount,
                availableAmount = envelope?.error?.details?.availableAmount,
                retryAfterMillis = result.retryAfterMillis
            )
        }
    } catch (throwable: ApiException) {
        // A busy or lost interlock invalidates the payment window token, except on the lock
        // endpoint itself.
        if (
            throwable.code in setOf(
                "PAYMENT_INTERLOCK_BUSY",
                "PAYMENT_INTERLOCK_LOST"
            ) &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (authenticated) {
            transport.cancellationBoundary?.rejected(
                identity,
                throwable
            )
        }
        throw throwable
    } catch (throwable: ApiResponseException) {
        throw throwable
    } catch (throwable: IOException) {
        // If the coroutine was cancelled, this throws cancellation instead of wrapping the I/O
        // error.
        this.coroutineContext.ensureActive()
        throw ApiNetworkException(throwable)
    } finally {
        // Runs on success and on every failure inside the try block, so progress never stays open.
        ImageTransferProgress.end(imageToken)
    }
}
