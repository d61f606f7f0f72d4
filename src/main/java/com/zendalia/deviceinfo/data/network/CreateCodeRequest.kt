/*
 * Sends one request from a caller-supplied builder and returns the referral-center payload from
 * its JSON envelope. Protected requests first register with the cancellation boundary, then get
 * the stored bearer token and payment-interlock headers. Every request gets the device context and
 * fixed headers. Protected calls go through online recovery when it is configured, using
 * CreateCodeDecoder and CreateCodeExecutor. Failures surface as ApiException, ApiResponseException
 * or ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request
import kotlin.text.endsWith

internal class CreateCodeRequest(
    private val scope: CoroutineScope,
    private val transport: EggApiTransport,
    private val isProtected: Boolean,
    private val builder: Request.Builder,
) {
    suspend operator fun invoke(): ReferralCenterPayload {
        // Stays null unless the request is protected and a boundary exists; on ApiException it is
        // handed back to the boundary.
        var identity: CancellationNetworkIdentity? = null
        if (isProtected) {
            transport.cancellationBoundary?.let { boundary ->
                val path = builder.build().url.encodedPath
                identity = boundary.beforeRequest(path)
            }
        }
        if (isProtected) {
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
        // Blocks offline writes: a protected, non-read request fails with 409 while the network is
        // down, if recovery is configured and the path doesn't end in /resolve. It is thrown
        // outside the try, so neither the payment token nor the boundary is notified.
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
        // Null when the path has no image stage; end below still receives it.
        val imageProgressTransfer = ImageTransferProgress.stage(request.url.encodedPath)
            ?.let(ImageTransferProgress::begin)
        try {
            val response = transport.onlineRecovery
                ?.takeIf { isProtected }
                ?.executeHttp(
                    request,
                    CreateCodeDecoder(transport),
                    CreateCodeExecutor(transport),
                )
                ?: transport.executeBufferedWithReadRetry(request)
            if (!response.isSuccessful) {
                // An unparseable error body gives null, so a 503 with a plain-text body becomes
                // code HTTP_503 with the response's request id.
                val parsedError = runCatching {
                    transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
                }.getOrNull()
                throw ApiException(
                    code = parsedError?.error?.code ?: "HTTP_${response.code}",
                    message = parsedError?.error?.message
                        ?: "服务器返回异常结果",
                    statusCode = response.code,
                    requestId = parsedError?.requestId ?: response.requestId,
                    openTaskCount = parsedError?.error?.details?.openTaskCount,
                    paymentMethod = parsedError?.error?.details?.paymentMethod,
                    requiredAmount = parsedError?.error?.details?.requiredAmount,
                    availableAmount = parsedError?.error?.details?.availableAmount,
                    retryAfterMillis = response.retryAfterMillis,
                )
            }
            return try {
                transport.json.decodeFromString(
                    ApiEnvelope.serializer(ReferralCenterPayload.serializer()),
                    response.body,
                ).data
            } catch (error: SerializationException) {
                // Malformed success bodies become ApiResponseException, which the branch below
                // rethrows so it never turns into a network error.
                throw ApiResponseException(error)
            }
        } catch (error: ApiException) {
            // Interlock busy or lost errors drop the payment window token, except when the failing
            // request is the lock endpoint itself.
            if (error.code in
                setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
                !request.url.encodedPath.endsWith("/purchase-payment-lock")
            ) {
                PaymentWindowToken.reject()
            }
            if (isProtected) {
                transport.cancellationBoundary?.rejected(identity, error)
            }
            throw error
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: IOException) {
            // If the scope was cancelled, ensureActive throws its cancellation instead, so that
            // I/O failure isn't reported as ApiNetworkException.
            scope.ensureActive()
            throw ApiNetworkException(error)
        } finally {
            // Runs on every exit, success included, so each begun transfer is ended.
            ImageTransferProgress.end(imageProgressTransfer)
        }
    }
}
