/*
 * Sends a request through the shared transport's buffered call with read retry, and returns the
 * fully buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class StoreBasicSettingsExecutor(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
