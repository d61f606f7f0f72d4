/*
 * Adapts the transport's executeBufferedWithReadRetry into a suspend function from Request to
 * BufferedApiResponse, passing the result straight through.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class StoreBusinessClosingPreviewExecutor(private val transport: EggApiTransport) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
}
