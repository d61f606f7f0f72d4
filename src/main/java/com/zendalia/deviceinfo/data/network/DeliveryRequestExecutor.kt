/*
 * Hands each request to the transport's buffered execution and returns its buffered response
 * unchanged.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class DeliveryRequestExecutor(
    private val transport: EggApiTransport
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
