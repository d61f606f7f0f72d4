/*
 * Wraps the transport's buffered read-with-retry call for customer delivery-order lookup requests.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

/** Executes one customer delivery-order lookup with read retry. */
internal class CustomerDeliveryOrderRetry(private val transport: EggApiTransport) {

    /**
     * Adds nothing to the request or to the transport's result.
     */
    suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
