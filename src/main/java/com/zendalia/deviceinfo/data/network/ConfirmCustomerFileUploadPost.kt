/*
 * Sends an already prepared request for the upload-confirm call and returns the StoreFilePayload
 * decoded from the JSON envelope. Protected calls first register with the cancellation boundary,
 * need a stored token, and add auth and interlock headers plus the payment window binding. They
 * are also refused while offline, unless the call is a business read or its path ends in /resolve.
 * Every failure leaves as one of three exception types, and the image progress stage is always
 * closed.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.typeOf
import com.zendalia.deviceinfo.data.OnlineNetworkState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal suspend fun EggApiTransport.confirmCustomerFileUploadPost(
   scope: CoroutineScope,
   protected: Boolean,
   requestBuilder: Request.Builder,
): StoreFilePayload {
   // Stays null for unprotected calls, which never report to the cancellation boundary.
   var cancellationRequest: CancellationNetworkIdentity? = null
   if (protected) {
      val builder = requestBuilder
      // Builds a throwaway request only to read the path, before any header is added.
      cancellationRequest = cancellationBoundary?.beforeRequest(builder.build().url.encodedPath)
      val token = tokenStore.load()
          ?: throw ApiException(code = "UNAUTHORIZED", message = "请先登录", statusCode = 401, requestId = null)
      builder.header("Authorization", "Bearer $token")
      builder.header("X-Payment-Interlock-Protocol", "1")
      PaymentWindowToken.bind(requestBuilder)
   }
   attachSupportDeviceContext(
       builder = requestBuilder,
       provider = deviceContextProvider,
   )
   val request = requestBuilder
      .header("Accept", "application/json")
      .header("X-Employee-Access-Protocol", "1")
      .header("Cache-Control", "no-store")
      .build()
   // Example: a protected non-read call to a path ending in /upload, with onlineRecovery set and
   // the network flag false, throws status 409; the same call to a path ending in /resolve goes
   // ahead.
   if (protected && onlineRecovery != null && 
      !request.method.isBusinessReadRequest(request.url.encodedPath) && 
      !OnlineNetworkState.available.value && 
      !request.url.encodedPath.endsWith("/resolve")) {
      throw ApiException(
         code = "ONLINE_NETWORK_REQUIRED",
         message = "网络不可用，暂时不能提交业务",
         statusCode = 409,
         requestId = null
      )
   }
   // Only image transfer paths have a progress stage
   val stage = ImageTransferProgress.stage(request.url.encodedPath)?.let { ImageTransferProgress.begin(it) }
   try {
      // The recovery path gets a listener and a lambda that runs the same buffered retry on a
      // fresh request.
      val response = if (protected && onlineRecovery != null) onlineRecovery!!.executeHttp(
         request, 
         ApiEnvelopeDecoder(this@confirmCustomerFileUploadPost, typeOf<StoreFilePayload>()), 
         ReadRetryExecutor(this@confirmCustomerFileUploadPost)
      ) else executeBufferedWithReadRetry(request)
      if (!response.isSuccessful) {
         // If the error body does not parse, a 500 gives the code "HTTP_500", the generic message
         // and the response's own request id.
         val errorEnvelope = runCatching { 
            json.decodeFromString<ApiErrorEnvelope>(response.body) 
         }.getOrNull()
         throw ApiException(
            code = errorEnvelope?.error?.code ?: "HTTP_${response.code}",
            message = errorEnvelope?.error?.message ?: "服务器返回异常结果",
            statusCode = response.code,
            requestId = errorEnvelope?.requestId ?: response.requestId,
            openTaskCount = errorEnvelope?.error?.details?.openTaskCount,
            paymentMethod = errorEnvelope?.error?.details?.paymentMethod,
            requiredAmount = errorEnvelope?.error?.details?.requiredAmount,
            availableAmount = errorEnvelope?.error?.details?.availableAmount,
            retryAfterMillis = response.retryAfterMillis
         )
      }
      return try {
         json.decodeFromString<ApiEnvelope<StoreFilePayload>>(response.body).data
      } catch (exception: SerializationException) {
         throw ApiResponseException(exception)
      }
   } catch (exception: ApiException) {
      // Busy or lost interlock errors drop the payment window token, except when the call is to
      // the lock endpoint itself.
      if (exception.code in setOf("PAYMENT_INTERLOCK_BUSY", "PAYMENT_INTERLOCK_LOST") && 
         !request.url.encodedPath.endsWith("/purchase-payment-lock")) {
         PaymentWindowToken.reject()
      }
      if (protected) {
         cancellationBoundary?.rejected(cancellationRequest, exception)
      }
      throw exception
   } catch (exception: ApiResponseException) {
      throw exception
   } catch (exception: IOException) {
      // Throws if the scope was cancelled, so cancellation is not reported as a network failure.
      scope.coroutineContext.ensureActive()
      throw ApiNetworkException(exception)
   } finally {
      // Runs on every exit; stage is null for paths that are not image transfers.
      ImageTransferProgress.end(stage)
   }
}
