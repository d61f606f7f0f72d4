/*
 * Passes a request to the transport's buffered call with read retry and returns its result
 * unchanged.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class DeliveryHomePageRequestHandler(
    private val transport: EggApiTransport,
) {
    suspend operator fun invoke(request: Request) = transport.executeBufferedWithReadRetry(request)
}
