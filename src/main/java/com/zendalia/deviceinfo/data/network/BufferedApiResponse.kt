/*
 * An API reply read fully into memory, with its status and retry delay.
 */
package com.zendalia.deviceinfo.data.network

internal data class BufferedApiResponse(
    val isSuccessful: Boolean,
    val code: Int,
    val requestId: String?,
    val retryAfterMillis: Long?,
    val body: String
)
