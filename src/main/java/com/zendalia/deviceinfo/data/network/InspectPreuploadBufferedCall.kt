/*
 * Adapts the transport's buffered, read-retrying execution into a suspend function, so online
 * recovery can run each pre-upload attempt through it.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

// Buffered attempt that the online recovery runs for the pre-upload request.
internal class InspectPreuploadBufferedCall(
    private val transport: EggApiTransport
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
