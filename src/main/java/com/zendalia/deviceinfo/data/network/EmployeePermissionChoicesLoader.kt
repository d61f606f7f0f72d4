/*
 * Sends one HTTP request and decodes the JSON envelope into an EmployeePermissionChoicesPayload. A
 * protected call first notifies the transport's cancellation boundary and requires a stored token,
 * which adds bearer and interlock headers. When online recovery is configured, a protected call
 * runs through it and reports its stages through the listener class; other calls go straight to
 * buffered execution with read retry. A failed response becomes an ApiException built from the
 * error envelope when that envelope parses, and from the HTTP status otherwise. Image transfer
 * progress starts before the send and always ends in the finally block.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import okhttp3.Request

/**
 * Adapts the transport's recovery stage reporting to the plain (String) -> Unit callback that
 * executeHttp receives.
 */
internal class EmployeePermissionChoicesStageListener(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(stage: String) {
        ApiEnvelopeDecoder(transport, typeOf<EmployeePermissionChoicesPayload>())(stage)
    }
}

internal suspend fun CoroutineScope.loadEmployeePermissionChoices(
    isProtected: Boolean,
    transport: EggApiTransport,
    requestBuilder: Request.Builder,
): EmployeePermissionChoicesPayload {
    // The identity is captured from the path before any headers are added, so the rejected hook
    // later gets the same identity.
    val cancellationIdentity = if (isProtected) {
        transport.cancellationBoundary?.beforeRequest(requestBuilder.build().url.encodedPath)
    } else {
        null
    }
    val token = if (isProtected) {
        transport.tokenStore.load()
            ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
    } else {
        null
    }
    token?.let {
        requestBuilder.header("Authorization", "Bearer $it")
        requestBuilder.header("X-Payment-Interlock-Protocol", "1")
        PaymentWindowToken.bind(requestBuilder)
    }
    attachSupportDeviceContext(requestBuilder, transport.deviceContextProvider)
    val request = requestBuilder
        .header("Accept", "application/json")
        .header("X-Employee-Access-Protocol", "1")
        .header("Cache-Control", "no-store")
        .build()
    val onlineRecovery = transport.onlineRecovery
    // Offline, a protected non-read request fails here with 409 before it is sent, unless its path
    // ends in "/resolve".
    if (isProtected && onlineRecovery != null &&
        !isBusinessReadRequest(request.method, request.url.encodedPath) &&
        !OnlineNetworkState.available.value &&
        !request.url.encodedPath.endsWith("/resolve")
    ) {
        throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
    }
    val uploadStage = ImageTransferProgress.stage(request.url.encodedPath)
    val uploadToken = uploadStage?.let(ImageTransferProgress::begin)
    return try {
        val response = if (isProtected && onlineRecovery != null) {
            onlineRecovery.executeHttp(
                request,
                EmployeePermissionChoicesStageListener(transport),
            ) { pendingRequest -> transport.executeBufferedWithReadRetry(pendingRequest) }
        } else {
            transport.executeBufferedWithReadRetry(request)
        }
        if (response.isSuccessful) {
            try {
                transport.json.decodeFromString<ApiEnvelope<EmployeePermissionChoicesPayload>>(response.body).data
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        } else {
            // If the error body does not parse, the fields fall back to the status and response,
            // so a 502 with an HTML body yields code "HTTP_502".
            val errorEnvelope = runCatching {
                transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
            }.getOrNull()
            throw ApiException(
                errorEnvelope?.error?.code ?: "HTTP_${response.code}",
                errorEnvelope?.error?.message ?: "服务器返回异常结果",
                response.code,
                errorEnvelope?.requestId ?: response.requestId,
                errorEnvelope?.error?.details?.openTaskCount,
                errorEnvelope?.error?.details?.paymentMethod,
                errorEnvelope?.error?.details?.requiredAmount,
                errorEnvelope?.error?.details?.availableAmount,
                response.retryAfterMillis,
            )
        }
    } catch (exception: ApiResponseException) {
        // Rethrown unchanged ahead of the ApiException branch, so a decode failure never resets
        // the interlock or reaches the boundary.
        throw exception
    } catch (exception: ApiException) {
        // A busy or lost interlock clears the payment window token, except when the failing
        // request is the lock request itself.
        if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
            !request.url.encodedPath.endsWith("/purchase-payment-lock")
        ) {
            PaymentWindowToken.reject()
        }
        if (isProtected) {
            transport.cancellationBoundary?.rejected(cancellationIdentity, exception)
        }
        throw exception
    } catch (exception: IOException) {
        // If the coroutine was cancelled, this throws a cancellation instead of wrapping the IO
        // failure as a network error.
        coroutineContext.ensureActive()
        throw ApiNetworkException(exception)
    } finally {
        // When the path has no upload stage, uploadToken is null.
        ImageTransferProgress.end(uploadToken)
    }
}
