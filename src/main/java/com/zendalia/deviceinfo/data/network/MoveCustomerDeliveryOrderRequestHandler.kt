/*
 * Hands each request to EggApiTransport.executeBufferedWithReadRetry and returns its
 * BufferedApiResponse unchanged, adding no logic of its own.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class MoveCustomerDeliveryOrderRequestHandler(
    private val transport: EggApiTransport
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
