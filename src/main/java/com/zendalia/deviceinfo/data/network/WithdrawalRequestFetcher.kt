/*
 * Wraps the transport's buffered call with read retries as a suspending function from request to
 * buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class WithdrawalRequestFetcher(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
