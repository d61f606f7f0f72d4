/*
 * Hands each OkHttp request to the transport's executeBufferedWithReadRetry and suspends until its
 * BufferedApiResponse is ready.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class BufferedRequestExecutor(
    private val transport: EggApiTransport
) : suspend (Request) -> BufferedApiResponse {
    suspend fun execute(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }

    override suspend fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
