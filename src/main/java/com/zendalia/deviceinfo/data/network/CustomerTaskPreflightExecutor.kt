/*
 * Sends a customer task preflight request through the transport's read-retry path and returns the
 * buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class CustomerTaskPreflightExecutor(
    private val transport: EggApiTransport
) {
    suspend fun execute(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
