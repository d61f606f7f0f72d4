/*
 * Sends an OkHttp request through the transport and returns its buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class PendingCustomerProfileChangesFetcher(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse {
        // Any read retries are left to the transport.
        return transport.executeBufferedWithReadRetry(request)
    }
}
