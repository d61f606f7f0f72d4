/*
 * Forwards one request to the transport's buffered, read-retrying execution and returns that
 * buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal suspend fun reinstateEmployeeBufferedRequest(
    transport: EggApiTransport,
    request: Request
): BufferedApiResponse {
    return transport.executeBufferedWithReadRetry(request)
}
