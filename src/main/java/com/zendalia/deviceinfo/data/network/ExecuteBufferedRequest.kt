/*
 * Adapts the transport into a suspend function that takes an OkHttp Request and returns a
 * BufferedApiResponse, adding no logic of its own.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class ExecuteBufferedRequest(
    private val transport: EggApiTransport
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}

/** Executes the request through the transport's buffered read-retry path. */
internal suspend fun executeBufferedRequest(
    transport: EggApiTransport,
    request: Request,
): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
