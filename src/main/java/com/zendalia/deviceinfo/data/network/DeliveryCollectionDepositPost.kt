/*
 * Sends a delivery-collection deposit request and returns the decoded DeliveryCollectionPayload.
 * For protected calls it registers with the cancellation boundary, adds the bearer token and
 * payment-window binding, and blocks non-read requests while offline. Protected calls go through
 * online recovery when it is configured; all other calls use the buffered read-retry path.
 * Failures come out as ApiException (built from the error envelope), ApiResponseException (the
 * body would not decode) or ApiNetworkException (IO). Interlock errors reset PaymentWindowToken,
 * and the image-progress token is ended on every exit.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

/**
 * 提交送货收款押金请求，并把失败结果转换成 ApiException。
 */
internal class DeliveryCollectionDepositPost(
    private val isProtected: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend fun execute(scope: CoroutineScope): DeliveryCollectionPayload {
        // The identity comes from the caller's builder path before any headers are added. It is
        // null for unprotected calls and is later handed to rejected().
        val interlockIdentity =
            if (isProtected) {
                transport.cancellationBoundary?.beforeRequest(
                    builder.build().url.encodedPath,
                )
            } else {
                null
            }
        if (isProtected) {
            val token = transport.tokenStore.load()
            if (token == null) {
                // This is thrown before the try block, so no request is sent and the catch
                // handlers below never see it.
                throw ApiException(
                    code = "UNAUTHORIZED",
                    message = "请先登录",
                    statusCode = 401,
                    requestId = null,
                )
            }
            builder
                .header("Authorization", "Bearer $token")
                .header("X-Payment-Interlock-Protocol", "1")
            PaymentWindowToken.bind(builder)
        }
        // Device context is attached whether or not the call is protected.
        attachSupportDeviceContext(builder, transport.deviceContextProvider)

        val request =
            builder
                .header("Accept", "application/json")
                .header("X-Employee-Access-Protocol", "1")
                .header("Cache-Control", "no-store")
                .build()
        // For example, a protected POST that isBusinessReadRequest does not match, sent while
        // OnlineNetworkState.available is false, fails here with 409 and is never sent. Paths
        // ending in /resolve are let through.
        if (
            isProtected &&
            transport.onlineRecovery != null &&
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
        val progressStage = ImageTransferProgress.stage(request.url.encodedPath)
        // The token stays null when stage() returns null. The finally block still calls end() with
        // it.
        val progressToken =
            progressStage?.let(ImageTransferProgress::begin)
        return try {
            val response =
                if (isProtected && transport.onlineRecovery != null) {
                    // Online recovery gets two lambdas: one checks that a body decodes to the
                    // payload type, and one sends a request through the same buffered retry path.
                    transport.onlineRecovery!!.executeHttp(
                        request,
                        { body ->
                            // 只校验响应体能否解码成业务数据
                            transport.json
                                .decodeFromString(
                                    ApiEnvelope.serializer(
                                        DeliveryCollectionPayload.serializer(),
                                    ),
                                    body,
                                ).data
                        },
                        {
                            transport.executeBufferedWithReadRetry(it)
                        },
                    )
                } else {
                    transport.executeBufferedWithReadRetry(request)
                }
            if (!response.isSuccessful) {
                // If the error body cannot be decoded, the fields fall back. For example, a 503
                // with a non-JSON body gives code HTTP_503 and the generic message, and the
                // requestId is taken from the response.
                val error =
                    runCatching {
                        transport.json.decodeFromString(
                            ApiErrorEnvelope.serializer(),
                            response.body,
                        )
                    }.getOrNull()
                throw ApiException(
                    code = error?.error?.code ?: "HTTP_${response.code}",
                    message = error?.error?.message ?: "服务器返回异常结果",
                    statusCode = response.code,
                    requestId = error?.requestId ?: response.requestId,
                    openTaskCount = error?.error?.details?.openTaskCount,
                    paymentMethod =
                        error?.error?.details?.paymentMethod,
                    requiredAmount = error?.error?.details?.requiredAmount,
                    availableAmount = error?.error?.details?.availableAmount,
                    retryAfterMillis = response.retryAfterMillis,
                )
            }
            try {
                val decoder = transport.json
                val data =
                    decoder.decodeFromString(
                        ApiEnvelope.serializer(
                            DeliveryCollectionPayload.serializer(),
                        ),
                        response.body,
                    ).data
                val result = data
                result
            } catch (exception: SerializationException) {
                throw ApiResponseException(exception)
            }
        } catch (error: ApiException) {
            // Busy or lost interlock errors invalidate the payment-window token, except on the
            // lock endpoint itself.
            if (error.code in
                setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith(
                    "/purchase-payment-lock",
                )
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) {
                transport.cancellationBoundary?.rejected(
                    interlockIdentity,
                    error,
                )
            }
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the scope was cancelled, this throws CancellationException, so cancellation is
            // not reported as a network failure.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            ImageTransferProgress.end(progressToken)
        }
    }
}
