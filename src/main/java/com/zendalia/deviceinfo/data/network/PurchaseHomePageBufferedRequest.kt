/*
 * Wraps the transport's buffered read-retry call as the suspend function type that online recovery
 * takes as its fallback.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class PurchaseHomePageBufferedRequest(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
