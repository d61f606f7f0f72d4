/*
 * Online recovery's execute step, running the same buffered read-retry execution that the direct
 * path uses.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class CreateCodeExecutor(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
