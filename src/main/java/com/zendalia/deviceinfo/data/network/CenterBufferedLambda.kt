/*
 * Wraps the transport's buffered read-with-retry call as a suspend function value.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class CenterBufferedLambda(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
}
