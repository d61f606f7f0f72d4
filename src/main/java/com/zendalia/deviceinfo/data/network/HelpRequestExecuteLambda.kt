/*
 * Fallback executor handed to online recovery, which sends each request through the transport's
 * buffered execution with read retry.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class HelpRequestExecuteLambda(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
}
