/*
 * Sends a platform notification request through the shared transport and returns the buffered
 * response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class PlatformNotificationRequestExecutor(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse {
        // Read failures are retried by the transport, not here.
        return transport.executeBufferedWithReadRetry(request)
    }
}
