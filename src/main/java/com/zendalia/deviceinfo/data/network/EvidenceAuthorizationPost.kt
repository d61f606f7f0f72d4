/*
 * Executes a prepared request for a file upload authorization and returns the decoded
 * FileUploadAuthorizationPayload. For protected calls it records a cancellation identity, adds the
 * stored bearer token and payment window binding, and refuses writes while offline. It then sends
 * the request through online recovery when present, or directly with read retry. Failures surface
 * as ApiException, ApiResponseException or ApiNetworkException, and any image transfer progress is
 * ended in every case.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun evidenceAuthorizationPost(
    isProtected: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder
): FileUploadAuthorizationPayload {
    // The identity is captured first so that a later ApiException can be reported to the
    // cancellation boundary under it; it stays null when unprotected.
    val identity = if (isProtected) {
        transport.cancellationBoundary?.beforeRequest(
            builder.build().url.encodedPath
        )
    } else {
        null
    }
    if (isProtected) {
        // A missing token fails with a 401 before the try block, so the catch handlers below never
        // see this error.
        val accessToken = transport.tokenStore.load()
            ?: throw ApiException(
                "UNAUTHORIZED",
                "请先登录",
                401,
                null
            )
        builder.header(
            "Authorization",
            "Bearer $accessToken"
        )
        builder.header(
            "X-Payment-Interlock-Protocol",
            "1"
        )
        PaymentWindowToken.bind(builder)
    }
    attachSupportDeviceContext(
        builder,
        transport.deviceContextProvider
    )
    builder
        .header(
            "Accept",
            "application/json"
        )
        .header(
            "X-Employee-Access-Protocol",
            "1"
        )
        .header(
            "Cache-Control",
            "no-store"
        )
    val request = builder.build()
    // Only protected, recovery-backed, non-read calls are blocked while offline; a path ending in
    // /resolve still proceeds, and other writes fail with 409.
    if (isProtected && transport.onlineRecovery != null && !isBusinessReadRequest(request.method, request.url.encodedPath) && !OnlineNetworkState.available.value && !request.url.encodedPath.endsWith("/resolve")) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val stage = ImageTransferProgress.stage(request.url.encodedPath)
    // Progress is tracked only when the path maps to a stage; otherwise the token stays null.
    val token = stage?.let { ImageTransferProgress.begin(it) }
    return try {
        // The first lambda checks that a body decodes as the expected envelope, and the second
        // runs each recovery attempt on the buffered transport.
        val response = if (isProtected && transport.onlineRecovery != null) {
            transport.onlineRecovery!!.executeHttp(
                request,
                // Checks that a response body parses as the expected envelope.
                { body ->
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(
                            FileUploadAuthorizationPayload.serializer()
                        ),
                        body
                    ).data
                },
                { recoveryRequest ->
                    transport.executeBufferedWithReadRetry(recoveryRequest)
                }
            )
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (!response.isSuccessful) {
            // An unparsable error body falls back to the defaults, for example code HTTP_502 with
            // the response's own request id.
            val errorEnvelope = runCatching {
                transport.json.decodeFromString(
                    ApiErrorEnvelope.serializer(),
                    response.body
                )
            }.getOrNull()
            throw ApiException(
                errorEnvelope?.error?.code
                    ?: "HTTP_${response.code}",
                errorEnvelope?.error?.message
                    ?: "服务器返回异常结果",
                response.code,
                errorEnvelope?.requestId
                    ?: response.requestId,
                errorEnvelope?.error?.details?.openTaskCount,
                errorEnvelope?.error?.details?.paymentMethod,
                errorEnvelope?.error?.details?.requiredAmount,
                errorEnvelope?.error?.details?.availableAmount,
                response.retryAfterMillis
            )
        }
        try {
            transport.json.decodeFromString(
                ApiEnvelope.serializer(
                    FileUploadAuthorizationPayload.serializer()
                ),
                response.body
            ).data
        } catch (error: SerializationException) {
            // A malformed body on a successful response is kept apart from HTTP and network
            // failures.
            throw ApiResponseException(error)
        }
    } catch (error: ApiException) {
        // A busy or lost interlock invalidates the payment window token, unless the failing call
        // is the lock request itself.
        if (
            error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            transport.cancellationBoundary?.rejected(
                identity,
                error
            )
        }
        throw error
    } catch (error: ApiResponseException) {
        throw error
    } catch (error: IOException) {
        // If the coroutine was cancelled, this throws the cancellation instead of reporting a
        // network failure.
        currentCoroutineContext().ensureActive()
        throw ApiNetworkException(error)
    } finally {
        ImageTransferProgress.end(token)
    }
}
