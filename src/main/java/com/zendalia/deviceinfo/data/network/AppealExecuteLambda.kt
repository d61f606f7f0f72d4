/*
 * Wraps the transport's buffered execution with read retry as a suspending
 * Request-to-BufferedApiResponse function that other code can call.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class AppealExecuteLambda(
    /** 所属的 API 传输层；用于执行请求。 */
    private val transport: EggApiTransport
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
