/*
 * Wraps the transport's buffered read-with-retry call as a suspend function value, usable wherever
 * a request executor is expected.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class ReadRetryExecutor(private val transport: EggApiTransport) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(requestToSend: Request): BufferedApiResponse = transport.executeBufferedWithReadRetry(requestToSend)
}
