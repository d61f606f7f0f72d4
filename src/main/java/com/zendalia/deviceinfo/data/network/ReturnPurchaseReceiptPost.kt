/*
 * Sends a purchase-receipt request and returns its decoded payload, mapping failures to
 * ApiException types. Protected calls first notify the cancellation boundary, then add the bearer
 * token and bind the payment window token. The request runs through online recovery when it is
 * set, and otherwise through the buffered transport.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun CoroutineScope.returnPurchaseReceiptPost(
  transport: EggApiTransport,
  isProtected: Boolean,
  builder: Request.Builder,
): PurchaseReceiptResultPayload {
  // Taken from the partly built request's path before the auth headers are added; stays null if
  // the call is unprotected or no boundary exists.
  var paymentIdentity: CancellationNetworkIdentity? = null
  if (isProtected) {
    paymentIdentity =
      transport.cancellationBoundary?.beforeRequest(
        builder.build().url.encodedPath,
      )
  }
  // A missing stored token fails with a 401 before any request is sent.
  if (isProtected) {
    val t =
      transport.tokenStore.load()
        ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
    builder.header("Authorization", "Bearer $t")
    builder.header("X-Payment-Interlock-Protocol", "1")
    PaymentWindowToken.bind(builder)
  }
  builder.attachSupportDeviceContext(transport.deviceContextProvider)
  val request =
    builder
      .header("Accept", "application/json")
      .header("X-Employee-Access-Protocol", "1")
      .header("Cache-Control", "no-store")
      .build()
  // Protected writes are blocked offline only when online recovery exists; business reads and
  // paths ending in /resolve still proceed.
  if (
    isProtected &&
    transport.onlineRecovery != null &&
    !isBusinessReadRequest(request.method, request.url.encodedPath) &&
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
  // Null when the path has no transfer stage, which leaves progressSubscription null too.
  val transferStage = ImageTransferProgress.stage(request.url.encodedPath)
  val progressSubscription =
    transferStage?.let(ImageTransferProgress::begin)
  try {
    val recovery = transport.onlineRecovery
    val response =
      if (isProtected && recovery != null) {
        recovery.executeHttp(
          request,
          { transport.json.decodeFromString<ApiEnvelope<PurchaseReceiptResultPayload>>(it).data },
          { transport.executeBufferedWithReadRetry(it) },
        )
      } else {
        transport.executeBufferedWithReadRetry(request)
      }

    if (response.isSuccessful) {
      val data =
        try {
          // A body that fails to parse becomes ApiResponseException, which the first catch
          // rethrows untouched.
          transport.json.decodeFromString<ApiEnvelope<PurchaseReceiptResultPayload>>(response.body).data
        } catch (error: SerializationException) {
          throw ApiResponseException(error)
        }
      return data
    }
    // Error body parsing is best-effort: if it fails, the code becomes HTTP_ plus the status, for
    // example HTTP_503.
    val envelope =
      runCatching {
        transport.json.decodeFromString<ApiErrorEnvelope>(response.body)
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
  } catch (error: ApiResponseException) {
    // Malformed responses are passed on as they are, not as network failures.
    throw error
  } catch (error: ApiException) {
    // A busy or lost interlock clears the payment window token, except on the lock endpoint
    // itself.
    if (
      error.code in setOf(
        "PAYMENT_INTERLOCK_BUSY",
        "PAYMENT_INTERLOCK_LOST",
      ) &&
      !request.url.encodedPath.endsWith("/purchase-payment-lock")
    ) {
      PaymentWindowToken.reject()
    }
    if (isProtected) {
      transport.cancellationBoundary?.rejected(
        paymentIdentity,
        error,
      )
    }
    throw error
  } catch (error: IOException) {
    // Throws CancellationException if the coroutine was cancelled, so cancellation isn't reported
    // as a network error.
    coroutineContext.ensureActive()
    throw ApiNetworkException(error)
  } finally {
    ImageTransferProgress.end(progressSubscription)
  }
}
