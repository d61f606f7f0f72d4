/*
 * Wraps the transport's buffered read-retry as a suspend function that online recovery uses to
 * send requests.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class BufferedRetryAction(private val transport: EggApiTransport) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
}
