/*
 * Performs one API call that returns a help-request detail and decodes its enveloped payload. When
 * guarded, invoke adds the stored bearer token and payment-interlock headers. It then adds device
 * context and fixed headers, and sends the request through online recovery if configured,
 * otherwise directly with read retry. Non-success responses become ApiException built from the
 * error envelope. Decode failures become ApiResponseException and IO failures become
 * ApiNetworkException. The builder passed in is mutated by every header call.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

class HelpRequestBlock(
    private val guarded: Boolean,
    private val transport: EggApiTransport,
    private val builder: Request.Builder,
) {
    suspend operator fun invoke(scope: CoroutineScope): HelpRequestDetailPayload {
        var cancellationIdentity: CancellationNetworkIdentity? = null
        if (guarded) {
            // The boundary sees the path before auth headers exist, and its returned identity is
            // passed back to rejected() on ApiException.
            cancellationIdentity = transport.cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
        }
        if (guarded) {
            // A missing token fails with a 401 ApiException before any network work.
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
        // With recovery configured, guarded writes are refused while offline, but reads and paths
        // ending in /resolve still go out.
        if (guarded && transport.onlineRecovery != null &&
            !isBusinessReadRequest(request.method, request.url.encodedPath) &&
            !OnlineNetworkState.available.value &&
            !request.url.encodedPath.endsWith("/resolve")
        ) {
            throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", 409, null)
        }
        // stage returns null for paths with no image stage, so begin is skipped and end later
        // receives null.
        val imageTransferId = ImageTransferProgress.stage(request.url.encodedPath)?.let(ImageTransferProgress::begin)
        try {
            val response = if (guarded && transport.onlineRecovery != null) {
                transport.onlineRecovery!!.executeHttp(
                    request,
                    { payload ->
                        transport.json.decodeFromString(
                            ApiEnvelope.serializer(HelpRequestDetailPayload.serializer()),
                            payload,
                        ).data
                    },
                    transport::executeBufferedWithReadRetry,
                )
            } else {
                transport.executeBufferedWithReadRetry(request)
            }
            if (!response.isSuccessful) {
                // A body that is not an error envelope yields null, so the code falls back to
                // HTTP_<code> and a generic message.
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
            return try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(HelpRequestDetailPayload.serializer()),
                    response.body,
                ).data
            } catch (error: SerializationException) {
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            // Interlock busy or lost errors reject the payment window token, except on the
            // lock-acquiring path itself.
            if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (guarded) transport.cancellationBoundary?.rejected(cancellationIdentity, error)
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // A cancelled coroutine throws CancellationException here instead of reporting a
            // network error.
            scope.coroutineContext.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            // Runs on every exit, so a begun transfer is ended even when an exception propagates.
            ImageTransferProgress.end(imageTransferId)
        }
    }
}
