/*
 * Sends a request through the transport's buffered call with read retry and returns the buffered
 * response as a suspend function.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class RecoverEvidenceExecutor(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
