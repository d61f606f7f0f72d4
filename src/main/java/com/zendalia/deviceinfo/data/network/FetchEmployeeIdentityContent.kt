/*
 * Downloads one side of an employee's identity document image as bytes on the IO dispatcher, using
 * the stored bearer token. The side is checked, and the cancellation boundary is notified before
 * the request and again when an ApiException is thrown inside the try block. A failed HTTP
 * response becomes an ApiException built from the JSON error envelope. A successful response must
 * have an accepted MIME type and a declared size before its bytes are read into the payload.
 */
package com.zendalia.deviceinfo.data.network

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun EggApiCoreClient.employeeIdentityContent(
    employeeId: Long,
    side: String,
): EmployeeIdentityContentPayload = withContext(Dispatchers.IO) {
    require(side == "front" || side == "back") { "身份证图片方向不正确" }
    val path = "/api/v1/store/employees/$employeeId/identity-files/$side/content"
    val boundary = cancellationBoundary?.beforeRequest(path)
    // A missing token throws here, before the try block, so `rejected` is never called for it.
    val token = tokenStore.load() ?: throw ApiException("UNAUTHORIZED", "请先登录", 401, null)
    val request = Request.Builder()
        .url(url(path))
        .header("Authorization", "Bearer $token")
        .header("Accept", "image/jpeg,image/png,image/webp")
        .get()
        .build()
    try {
        identityContentClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val body = response.body!!.string()
                // runCatching lets a non-JSON error body fall back to defaults, so a 404 with an
                // HTML body yields code "HTTP_404" and the generic message.
                val envelope = runCatching { json.decodeFromString<ApiErrorEnvelope>(body) }.getOrNull()
                throw ApiException(
                    code = envelope?.error?.code ?: "HTTP_${response.code}",
                    message = envelope?.error?.message ?: "服务器返回异常结果",
                    statusCode = response.code,
                    requestId = envelope?.requestId ?: response.header("X-Request-ID"),
                    openTaskCount = envelope?.error?.details?.openTaskCount,
                    paymentMethod = envelope?.error?.details?.paymentMethod,
                    requiredAmount = envelope?.error?.details?.requiredAmount,
                    availableAmount = envelope?.error?.details?.availableAmount,
                )
            }
            // Parameters and case are stripped, so "Image/PNG; charset=x" becomes "image/png".
            val mimeType = response.header("Content-Type")
                ?.substringBefore(';')
                ?.trim()
                ?.lowercase()
                .orEmpty()
            if (mimeType !in EggApiCoreClient.EMPLOYEE_IDENTITY_MIME_TYPES) {
                throw ApiResponseException(IllegalStateException("invalid employee identity MIME type"))
            }
            // An unknown length is reported as -1, which falls outside the range, so a response
            // without a declared size is rejected.
            val contentLength = response.body!!.contentLength()
            // Accept only a declared size between 1 byte and 15 MiB.
            if (contentLength !in 1L..15_728_640L) {
                throw ApiResponseException(IllegalStateException("invalid employee identity size"))
            }
            EmployeeIdentityContentPayload(
                bytes = response.body!!.byteStream().readBoundedIdentityBytes(),
                mimeType = mimeType,
            )
        }
    } catch (error: ApiException) {
        cancellationBoundary?.rejected(boundary, error)
        throw error
    } catch (error: ApiResponseException) {
        // Validation failures are rethrown unchanged and are not reported to the cancellation
        // boundary.
        throw error
    } catch (error: IOException) {
        // IOExceptions from execute or from reading either body are wrapped.
        throw ApiNetworkException(error)
    }
}
