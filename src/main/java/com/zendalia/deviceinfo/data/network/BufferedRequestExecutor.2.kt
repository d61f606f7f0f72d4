/*
 * Lets CustomerChangePost hand the transport's buffered, read-retrying execution to online
 * recovery as a function value.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class BufferedRequestExecutor(
    private val transport: EggApiTransport
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
