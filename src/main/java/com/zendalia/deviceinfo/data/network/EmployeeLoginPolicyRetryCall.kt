/*
 * Exposes the transport's buffered, read-retrying execution as a suspending function over an
 * OkHttp request.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class EmployeeLoginPolicyRetryCall(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    /**
     * Retry behavior lives entirely in the transport.
     */
    override suspend fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
