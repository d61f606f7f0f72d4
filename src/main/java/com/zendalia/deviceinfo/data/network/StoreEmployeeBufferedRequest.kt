/*
 * Exposes the transport's buffered execution with read retry as a suspend function that takes an
 * OkHttp Request and returns a BufferedApiResponse.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class StoreEmployeeBufferedRequest(
    private val transport: EggApiTransport
) : suspend (Request) -> BufferedApiResponse {
    override suspend operator fun invoke(request: Request): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
}
