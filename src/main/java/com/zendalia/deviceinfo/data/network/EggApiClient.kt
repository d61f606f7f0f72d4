/*
 * Sends one caller-built HTTP request and returns the decoded employee-state payload. For
 * protected calls it first records a cancellation identity, then adds the bearer token and
 * interlock headers, and may refuse writes while offline. It routes the request through online
 * recovery when that is configured, otherwise straight to the transport's buffered retry call.
 * Error responses become ApiException built from the error envelope, and bad success bodies become
 * ApiResponseException.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.BuildConfig
import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.data.OnlineRequestResolution
import com.zendalia.deviceinfo.data.security.AccessTokenStore
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The app's API client: every call the repositories and pages make, each building its request
 * (path, body, headers) and handing it to the call's own send-and-decode step.
 */
class EggApiClient(
    tokenStore: AccessTokenStore,
    client: OkHttpClient = createDefaultEggApiHttpClient(BuildConfig.DEBUG),
    baseUrl: String = ApiBaseUrl.value,
) : StoreShipmentOnlineClient(tokenStore, client, baseUrl) {
    var customerLocationResolver: (suspend (StoreCustomerLocationPayload) -> CustomerLocationAddressPayload?)? = null
    var customerLocationScope: (() -> String?)? = null
    var customerLocationUnavailable: (() -> Unit)? = null

    // The server's record of an earlier write, for the recovery journal.
    suspend fun onlineRequestCall(requestId: String): OnlineRequestResolution = resolveClientRequest(requestId)

    // The recorded outcome of an earlier write, or null when the server does not know the request.
    suspend fun acceptedResponseXidOrNull(requestId: String): OnlineRequestResolution? = try {
        resolveClientRequest(requestId)
    } catch (error: ApiException) {
        if (error.code == "CLIENT_REQUEST_UNKNOWN" || error.statusCode == 404) null else throw error
    }
}

private suspend fun CoroutineScope.setEmployeeWorkStatusPayload(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): StoreJobEmployeeStatePayload {
    var cancellationIdentity: CancellationNetworkIdentity? = null
    if (isProtected) {
        transport.cancellationBoundary?.let { boundary ->
            val pathBeforeBinding = builder.build().url.encodedPath
            cancellationIdentity = boundary.beforeRequest(pathBeforeBinding)
        }
    }
    if (isProtected) {
        // A missing token fails with 401 before any network call is made.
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
    // Only protected writes are blocked offline: business reads and paths ending in /resolve pass,
    // and the check applies only when online recovery exists.
    if (
        isProtected &&
        transport.onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
    val imageTransferToken = imageStage?.let(ImageTransferProgress::begin)
    try {
        val onlineRecovery = transport.onlineRecovery
        val response = if (isProtected && onlineRecovery != null) {
            onlineRecovery.executeHttp(
                request,
                ApiEnvelopeDecoder(transport, typeOf<StoreJobEmployeeStatePayload>()),
                ReadRetryExecutor(transport),
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // Decoding the error body is best effort; a 503 with a non-JSON body yields code
            // "HTTP_503" and the generic message.
            val envelope = runCatching {
                transport.json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
            }.getOrNull()
            throw ApiException(
                envelope?.error?.code ?: "HTTP_${response.code}",
                envelope?.error?.message ?: "服务器返回异常结果",
                response.code,
                envelope?.requestId ?: response.requestId,
                envelope?.error?.details?.openTaskCount,
                envelope?.error?.details?.paymentMethod,
                envelope?.error?.details?.requiredAmount,
                envelope?.error?.details?.availableAmount,
                response.retryAfterMillis,
            )
        }
        return try {
            transport.json.decodeFromString(
                ApiEnvelope.serializer(StoreJobEmployeeStatePayload.serializer()),
                response.body,
            ).data
        } catch (exception: SerializationException) {
            throw ApiResponseException(exception)
        }
    } catch (exception: ApiResponseException) {
        // Rethrown unchanged so it is not handled as a network or API failure.
        throw exception
    } catch (exception: IOException) {
        // Rethrows cancellation if the coroutine was cancelled, so that is not reported as a
        // network failure.
        ensureActive()
        throw ApiNetworkException(exception)
    } catch (exception: ApiException) {
        // Lost or busy interlock errors reject the payment window token, except on the path that
        // acquires the lock.
        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            // The identity is null when no boundary existed before the request.
            transport.cancellationBoundary?.rejected(cancellationIdentity, exception)
        }
        throw exception
    } finally {
        // Receives null when the path has no image stage.
        ImageTransferProgress.end(imageTransferToken)
    }
}
