/*
 * Sends one HTTP request and returns its decoded notification list payload. Protected calls first
 * register with the cancellation boundary, then get the stored bearer token, the interlock header
 * and the payment window binding; every call then gets device context and fixed headers. Protected
 * calls that would change data are refused while offline, and protected calls go through online
 * recovery when it is configured, otherwise through buffered execution with read retry. Failed
 * responses become ApiException, and image progress tracking is always ended in finally.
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

internal suspend fun CoroutineScope.executeUserNotifications(
    protectedRequest: Boolean,
    transport: EggApiTransport,
    builder: Request.Builder,
): UserNotificationListPayload {
            // The boundary sees the path before any headers are added; its result is passed to
            // rejected() if the call later fails with ApiException.
            val cancellationIdentity = if (protectedRequest) {
                transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
            } else {
                null
            }
            // A missing token throws a 401 ApiException before anything is sent.
            if (protectedRequest) {
                val accessToken = transport.tokenStore.load()
                    ?: throw ApiException(
                        "UNAUTHORIZED",
                        "请先登录",
                        401,
                        null,
                    )
                builder.header("Authorization", "Bearer $accessToken")
                builder.header("X-Payment-Interlock-Protocol", "1")
                PaymentWindowToken.bind(builder)
            }
            attachSupportDeviceContext(builder, transport.deviceContextProvider)
            val request = builder
                .header("Accept", "application/json")
                .header("X-Employee-Access-Protocol", "1")
                .header("Cache-Control", "no-store")
                .build()
            // The offline refusal applies only to protected, non-read requests with online
            // recovery configured, and paths ending in "/resolve" are exempt. It is thrown before
            // progress tracking begins.
            if (protectedRequest &&
                transport.onlineRecovery != null &&
                !request.method.isBusinessReadRequest(request.url.encodedPath) &&
                !OnlineNetworkState.available.value &&
                !request.url.encodedPath.endsWith("/resolve")
            ) {
                throw ApiException(
                    "ONLINE_NETWORK_REQUIRED",
                    "网络不可用，暂时不能提交业务",
                    409,
                    null,
                )
            }
            val imageProgressStage = ImageTransferProgress.stage(request.url.encodedPath)
            // This stays null when the path has no image stage; finally passes it to end() either
            // way.
            val progressGeneration = imageProgressStage?.let(ImageTransferProgress::begin)
            try {
                val response = if (protectedRequest && transport.onlineRecovery != null) {
                    transport.onlineRecovery!!.executeHttp(
                        request,
                        ApiEnvelopeDecoder(transport, typeOf<UserNotificationListPayload>()),
                        ReadRetryExecutor(transport),
                    )
                } else {
                    transport.executeBufferedWithReadRetry(request)
                }
                if (!response.isSuccessful) {
                    // If the error body does not decode, defaults are used: status 503 gives code
                    // "HTTP_503", and the request id comes from the response.
                    val error = runCatching {
                        transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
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
                // A malformed success body is wrapped as ApiResponseException, which the catch
                // below rethrows unchanged.
                try {
                    return transport.json.decodeFromString<ApiEnvelope<UserNotificationListPayload>>(response.body).data
                } catch (exception: SerializationException) {
                    throw ApiResponseException(exception)
                }
            } catch (error: ApiException) {
                // Busy or lost interlock codes reject the payment window token, except on the lock
                // endpoint itself.
                if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                    !request.url.encodedPath.endsWith("/purchase-payment-lock")
                ) {
                    PaymentWindowToken.reject()
                }
                if (protectedRequest) {
                    transport.cancellationBoundary?.rejected(cancellationIdentity, error)
                }
                throw error
            } catch (exception: ApiResponseException) {
                throw exception
            } catch (exception: IOException) {
                // Rethrows if the coroutine was cancelled, so only live calls report
                // ApiNetworkException.
                coroutineContext.ensureActive()
                throw ApiNetworkException(exception)
            } finally {
                ImageTransferProgress.end(progressGeneration)
            }
        }
