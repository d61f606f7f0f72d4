/*
 * Exposes the transport as a suspend function from Request to BufferedApiResponse, delegating each
 * call to its buffered execution with read retries.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class TelemetryRequestExecutor(
    private val transport: EggApiTransport
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
