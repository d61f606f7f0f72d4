/*
 * Sends a caller-built request and decodes the reply envelope into a PlatformNotificationPayload.
 * Protected calls get a cancellation identity, bearer and payment-interlock headers, and an
 * offline check. They go through online recovery when present; other calls use buffered
 * read-retry. Failures become ApiException, ApiResponseException or ApiNetworkException.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun EggApiTransport.postPlatformNotification(
    builder: Request.Builder,
    protected: Boolean,
): PlatformNotificationPayload {
  var cancellationIdentity: CancellationNetworkIdentity? = null
  if (protected) {
    // The builder is built here only to read its encoded path, so the identity depends on the path
    // alone, not on headers added later.
    cancellationIdentity = cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
  }
  if (protected) {
    // A missing token fails the call with a 401 before any header is added or the network is
    // touched.
    val token = tokenStore.load()
        ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
    builder.header("Authorization", "Bearer $token")
    builder.header("X-Payment-Interlock-Protocol", "1")
    PaymentWindowToken.bind(builder)
  }
  builder.attachSupportDeviceContext(deviceContextProvider)
  val requestWithEmployeeProtocol = builder
      .header("Accept", "application/json")
      .header("X-Employee-Access-Protocol", "1")
      .header("Cache-Control", "no-store")
      .build()
  // Protected non-read requests fail fast with a 409 while offline, unless the path ends in
  // /resolve; for example, a POST to .../resolve is still sent.
  if (protected && onlineRecovery != null &&
      !isBusinessReadRequest(requestWithEmployeeProtocol.method, requestWithEmployeeProtocol.url.encodedPath) &&
      !OnlineNetworkState.available.value &&
      !requestWithEmployeeProtocol.url.encodedPath.endsWith("/resolve")
  ) {
    throw ApiException("ONLINE_NETWORK_REQUIRED", "网络不可用，暂时不能提交业务", statusCode = 409, requestId = null)
  }
  val progressStage = ImageTransferProgress.stage(requestWithEmployeeProtocol.url.encodedPath)
  val progressToken = progressStage?.let { ImageTransferProgress.begin(it) }
  return try {
    val response = if (protected && onlineRecovery != null) {
      onlineRecovery!!.executeHttp(
          requestWithEmployeeProtocol,
          { body ->
            json.decodeFromString(
                ApiEnvelope.serializer<PlatformNotificationPayload>(
                    PlatformNotificationPayload.serializer(),
                ),
                body,
            ).data
          },
          { retryRequest -> executeBufferedWithReadRetry(retryRequest) },
      )
    } else {
      executeBufferedWithReadRetry(requestWithEmployeeProtocol)
    }
    if (!response.isSuccessful) {
      // The error body may not be an error envelope; then the code falls back to HTTP_ plus the
      // status, for example HTTP_502.
      val failure = runCatching {
        json.decodeFromString(ApiErrorEnvelope.serializer(), response.body)
      }.getOrNull()
      throw ApiException(
          code = failure?.error?.code ?: "HTTP_${response.code}",
          message = failure?.error?.message ?: "服务器返回异常结果",
          statusCode = response.code,
          requestId = failure?.requestId ?: response.requestId,
          openTaskCount = failure?.error?.details?.openTaskCount,
          paymentMethod = failure?.error?.details?.paymentMethod,
          requiredAmount = failure?.error?.details?.requiredAmount,
          availableAmount = failure?.error?.details?.availableAmount,
          retryAfterMillis = response.retryAfterMillis,
      )
    }
    try {
      json.decodeFromString(
          ApiEnvelope.serializer<PlatformNotificationPayload>(
              PlatformNotificationPayload.serializer(),
          ),
          response.body,
      ).data
    } catch (error: SerializationException) {
      throw ApiResponseException(error)
    }
  } catch (error: ApiException) {
    // Busy or lost interlock errors drop the payment window token, except on the path that
    // acquires the lock itself.
    if (error.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && !requestWithEmployeeProtocol.url.encodedPath.endsWith("/purchase-payment-lock")) {
      PaymentWindowToken.reject()
    }
    if (protected) cancellationBoundary?.rejected(cancellationIdentity, error)
    throw error
  } catch (error: ApiResponseException) {
    // Decoding failures are passed on as they are, not reported as network errors.
    throw error
  } catch (error: IOException) {
    // This rethrows cancellation first if the coroutine was cancelled, so a cancelled call is not
    // reported as a network failure.
    currentCoroutineContext().ensureActive()
    throw ApiNetworkException(error)
  } finally {
    // progressToken is null when the path has no progress stage, and end still runs on every exit.
    ImageTransferProgress.end(progressToken)
  }
}
