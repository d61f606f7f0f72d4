/*
 * Wraps the transport's buffered, read-retrying execution as a suspend function value for the
 * online recovery path.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class ActivateStoreExecuteHttp(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
