/*
 * Wraps the transport's buffered read-retry call as the suspend function that executeHttp takes as
 * its requester.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class PlatformNotificationsRequestCallback(
    private val transport: EggApiTransport
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
