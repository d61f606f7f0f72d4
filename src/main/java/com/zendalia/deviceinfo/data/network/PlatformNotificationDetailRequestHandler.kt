/*
 * Sends a notification-detail request through the transport's buffered call with read retry and
 * returns the buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class PlatformNotificationDetailRequestHandler(
    private val transport: EggApiTransport
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
