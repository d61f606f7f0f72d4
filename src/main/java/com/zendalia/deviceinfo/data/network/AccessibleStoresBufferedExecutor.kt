/*
 * Wraps the transport's buffered request execution with read retry as a suspend function value
 * from request to buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class AccessibleStoresBufferedExecutor(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
