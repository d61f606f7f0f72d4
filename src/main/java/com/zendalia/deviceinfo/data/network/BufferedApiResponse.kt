/*
 * An API reply read fully into memory, with its status and retry delay.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Headers

data class BufferedApiResponse(
    val isSuccessful: Boolean,
    val code: Int,
    val requestId: String?,
    val retryAfterMillis: Long?,
    val body: String
) {
    constructor(code: Int, headers: Headers, body: String) : this(
        code in 200..299,
        code,
        headers["X-Request-ID"],
        parseRetryAfterMillis(headers["Retry-After"], headers["Date"]),
        body,
    )
}
