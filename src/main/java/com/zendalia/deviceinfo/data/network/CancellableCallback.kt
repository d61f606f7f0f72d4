/*
 * Bridges an OkHttp asynchronous call to a suspended coroutine. A transport failure resumes the
 * continuation with its IOException. A completed response is buffered into a BufferedApiResponse
 * (status, request id, retry time and full body string) before resuming.
 */
package com.zendalia.deviceinfo.data.network

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class CancellableCallback(
    private val continuation: CancellableContinuation<BufferedApiResponse>,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // Resumes only while the continuation is still active, so nothing is resumed after
        // cancellation.
        if (continuation.isActive) {
            continuation.resumeWithException(e)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read fully before the response is closed.
        val result = try {
            Result.success(
                response.use { completed ->
                    BufferedApiResponse(
                        isSuccessful = completed.isSuccessful,
                        code = completed.code,
                        requestId = completed.header("X-Request-ID"),
                        retryAfterMillis = parseRetryAfterMillis(
                            completed.header("Retry-After"),
                            completed.header("Date"),
                        ),
                        body = completed.body!!.string(),
                    )
                }
            )
        } catch (e: Exception) {
            // A failure while reading the body or headers becomes a failed result, so the
            // suspended caller receives that exception and the callback does not throw.
            Result.failure(e)
        }
        if (continuation.isActive) {
            continuation.resumeWith(result)
        }
    }
}
