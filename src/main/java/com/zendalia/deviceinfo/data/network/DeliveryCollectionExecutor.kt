/*
 * Hands a delivery collection request to the transport's executeBufferedWithReadRetry and returns
 * the BufferedApiResponse it gives back.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class DeliveryCollectionExecutor(
    private val transport: EggApiTransport,
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
