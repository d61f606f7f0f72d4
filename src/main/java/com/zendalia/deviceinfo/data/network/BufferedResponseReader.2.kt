/*
 * Wraps the transport's retrying buffered read as a suspend function value, so it can be passed
 * wherever a request-to-response function is expected.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

/** Reads a request's buffered response through the transport's read-retry path. */
internal class BufferedResponseReader(private val transport: EggApiTransport) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse =
        transport.`executeBufferedWithReadRetry`(request)
}
