/*
 * Wraps the transport's buffered read-with-retry as a suspend function from a request to a
 * buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class LedgerExecuteBufferedRequest(private val transport: EggApiTransport) :
    suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
