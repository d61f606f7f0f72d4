/*
 * Wraps the transport's buffered read-retry call as a suspend function value for passing as an
 * executor.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class ExecuteBufferedLambda(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    override suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
