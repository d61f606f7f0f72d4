/*
 * Sends one request built from the given builder and returns the decoded
 * RechargeEvidenceFilePayload. Protected calls get a cancellation identity, a bearer token,
 * interlock headers and an online check before sending. They then go through onlineRecovery when
 * it exists, and other calls use the read-retry path. Failures surface as ApiException,
 * ApiResponseException or ApiNetworkException, and image transfer progress is ended in every case.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun EggApiTransport.confirmLossEvidencePost(scope: CoroutineScope, isProtected: Boolean, builder: Request.Builder): RechargeEvidenceFilePayload {
  var directCid: CancellationNetworkIdentity? = null
  // The identity is taken from the path before headers are added, so that rejected can later
  // report a failure against it. It stays null for unprotected calls or when there is no boundary.
  cancellationBoundary?.takeIf { isProtected }?.let { boundary ->
    directCid = boundary.beforeRequest(builder.build().url.encodedPath)
  }
  if (isProtected) {
    // A missing token fails with status 401 before any network work.
    val token = tokenStore.load()
        ?: throw ApiException(code = "UNAUTHORIZED", message = "请先登录", statusCode = 401, requestId = null)
    builder.header("Authorization", "Bearer $token")
    builder.header("X-Payment-Interlock-Protocol", "1")
    PaymentWindowToken.bind(builder)
  }
  builder.attachSupportDeviceContext(this.deviceContextProvider)
  builder.header("Accept", "application/json")
  builder.header("X-Employee-Access-Protocol", "1")
  builder.header("Cache-Control", "no-store")
  val built = builder.build()
  onlineRecovery?.takeIf { isProtected }?.let {
    // Reads, paths ending in /resolve, and any request while the network is available may go
    // ahead. A write while offline fails with 409.
    val offlineAllowed = isBusinessReadRequest(built.method, built.url.encodedPath) || OnlineNetworkState.available.value || built.url.encodedPath.endsWith("/resolve")
    if (!offlineAllowed) throw ApiException(code = "ONLINE_NETWORK_REQUIRED", message = "网络不可用，暂时不能提交业务", statusCode = 409, requestId = null)
  }
  // stage is null when the path has no transfer stage, and end still receives it in finally.
  val stage: String? = ImageTransferProgress.stage(built.url.encodedPath)?.let { ImageTransferProgress.begin(it) }
  try {
    val recovery = onlineRecovery
    val response = if (isProtected && recovery != null) {
      // The callback checks that a recovered response body decodes as the expected envelope.
      recovery.executeHttp(built, { body: String ->
        json.decodeFromString(ApiEnvelope.serializer(RechargeEvidenceFilePayload.serializer()), body).data
      }) {
        executeBuffered(it)
      } as BufferedApiResponse
    } else {
      executeBufferedWithReadRetry(built)
    }

    if (!response.isSuccessful) {
      // An unreadable error body falls back to code HTTP_<status>, for example HTTP_503 for a 503,
      // and to the response's own request id.
      val errorEnvelope = runCatching { json.decodeFromString(ApiErrorEnvelope.serializer(), response.body) }.getOrNull()
      val error = errorEnvelope?.error
      throw ApiException(code = error?.code ?: "HTTP_${response.code}", message = error?.message ?: "服务器返回异常结果", statusCode = response.code, requestId = errorEnvelope?.requestId ?: response.requestId, openTaskCount = error?.details?.openTaskCount, paymentMethod = error?.details?.paymentMethod, requiredAmount = error?.details?.requiredAmount, availableAmount = error?.details?.availableAmount, retryAfterMillis = response.retryAfterMillis)
    }
    // Decode failures are rethrown as ApiResponseException, which the handler below passes on
    // unchanged.
    try { return json.decodeFromString(ApiEnvelope.serializer(RechargeEvidenceFilePayload.serializer()), response.body).data } catch (exception: SerializationException) { throw ApiResponseException(exception) }
  } catch (exception: ApiException) {
    val operation = built.url.encodedPath
    // A busy or lost interlock clears the payment window token, except on the lock endpoint
    // itself.
    if (
      exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") &&
      !operation.endsWith("/purchase-payment-lock")
    ) PaymentWindowToken.reject()
    if (isProtected) cancellationBoundary?.rejected(directCid, exception)
    throw exception
  } catch (exception: ApiResponseException) {
    throw exception
  } catch (exception: IOException) {
    // If the coroutine was cancelled, this throws cancellation instead of reporting a network
    // error.
    scope.coroutineContext.ensureActive()
    throw ApiNetworkException(cause = exception)
  } finally {
    ImageTransferProgress.end(stage)
  }
}
