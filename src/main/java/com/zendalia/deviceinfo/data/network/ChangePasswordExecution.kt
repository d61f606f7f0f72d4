/*
 * Sends one password-change request through the shared EggApiTransport and decodes the JSON
 * envelope into PasswordChanged. Protected calls first register with the transport's cancellation
 * boundary, then get auth and interlock headers, and go through online recovery when it is
 * configured. Every call then gets the device context, Accept, protocol and no-store headers. A
 * non-success response becomes an ApiException built from the error envelope, and an undecodable
 * success body becomes an ApiResponseException. An I/O failure becomes an ApiNetworkException
 * after a cancellation check, and ApiException rejections are reported back to the boundary.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class ChangePasswordExecution(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend fun execute(
        scope: CoroutineScope,
    ): PasswordChanged {
        // Unprotected calls leave both the boundary and the identity null, so the rejection hook
        // further down is never reached for them.
        val cancellationBoundary = if (isProtected) {
            transport.cancellationBoundary
        } else {
            null
        }
        val cancellationIdentity = if (cancellationBoundary == null) {
            null
        } else {
            // The path is read from a provisional build, before the auth headers are added; the
            // same builder is built again below.
            cancellationBoundary.beforeRequest(builder.build().url.encodedPath)
        }
        if (isProtected) {
            // A missing token throws a 401 before any traffic and before an image progress token
            // exists. It also happens outside the try block, so the boundary is not told of this
            // rejection.
            val accessToken = transport.tokenStore.load()
                ?: throw ApiException(
                    code = "UNAUTHORIZED",
                    message = "请先登录",
                    statusCode = 401,
                    requestId = null,
                )
            builder.header("Authorization", "Bearer $accessToken")
            builder.header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        attachSupportDeviceContext(builder, transport.deviceContextProvider)
        builder.header("Accept", "application/json")
        builder.header("X-Employee-Access-Protocol", "1")
        builder.header("Cache-Control", "no-store")
        val request = builder.build()
        val onlineRecovery = transport.onlineRecovery
        // Protected requests are refused while offline, with a 409, unless isBusinessReadRequest
        // accepts them or the path ends in /resolve. For example, a protected call to a path that
        // is not a read and does not end in /resolve fails here when OnlineNetworkState is false.
        if (isProtected && onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException(
                code = "ONLINE_NETWORK_REQUIRED",
                message = "网络不可用，暂时不能提交业务",
                statusCode = 409,
                requestId = null,
            )
        }
        val imageStage = ImageTransferProgress.stage(request.url.encodedPath)
        // begin runs only when stage returns a stage. The token, null or not, is always handed to
        // end in the finally block.
        val imageProgressToken = imageStage?.let(ImageTransferProgress::begin)
        return try {
            val response = if (isProtected && onlineRecovery != null) {
                onlineRecovery.executeHttp(
                    request,
                    ApiEnvelopeDecoder(transport, typeOf<PasswordChanged>()),
                ) { attemptRequest ->
                    transport.executeBufferedWithReadRetry(attemptRequest)
                }
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (response.isSuccessful) {
                try {
                    transport.json.decodeFromString(
                        ApiEnvelope.serializer(PasswordChanged.serializer()),
                        response.body,
                    ).data
                } catch (exception: SerializationException) {
                    throw ApiResponseException(exception)
                }
            } else {
                // An error body that does not decode gives null, so the code falls back to HTTP_
                // plus the status, e.g. HTTP_500, with the generic message.
                val envelope = runCatching {
                    transport.json.decodeFromString(
                        ApiErrorEnvelope.serializer(),
                        response.body,
                    )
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
        } catch (exception: ApiException) {
            // A busy or lost interlock rejects the payment window token, except when the failing
            // call is the purchase-payment-lock path itself.
            if (exception.code in setOf(
                    "PAYMENT_INTERLOCK_BUSY",
                    "PAYMENT_INTERLOCK_LOST",
                ) && !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) {
                cancellationBoundary?.rejected(cancellationIdentity, exception)
            }
            throw exception
        } catch (exception: ApiResponseException) {
            // Passed on unchanged so it is not reported as a network failure.
            throw exception
        } catch (exception: IOException) {
            // If the coroutine was cancelled, this throws a CancellationException instead of
            // reporting a network failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(exception)
        } finally {
            ImageTransferProgress.end(imageProgressToken)
        }
    }
}
