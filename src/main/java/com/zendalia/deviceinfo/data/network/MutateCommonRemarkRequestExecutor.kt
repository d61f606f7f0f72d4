/*
 * A suspend (Request) -> BufferedApiResponse function that hands every request to the transport's
 * executeBufferedWithReadRetry, keeping no state of its own.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class MutateCommonRemarkRequestExecutor(
    private val transport: EggApiTransport
) : suspend (Request) -> BufferedApiResponse {

    override suspend fun invoke(request: Request): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
}
