/*
 * Adapts the transport's buffered call into a suspend function from an OkHttp Request to a
 * BufferedApiResponse.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

/**
 * Executes the delivery-estimate request through [EggApiTransport.executeBufferedWithReadRetry].
 */
internal class StoreCustomerDeliveryEstimateBufferedRequest(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    /**
     * The result and any exception pass through unchanged.
     */
    override suspend fun invoke(request: Request): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
}
