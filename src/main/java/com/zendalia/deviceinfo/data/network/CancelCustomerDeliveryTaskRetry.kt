/*
 * Re-executes a request through the transport's buffered read-retry path, serving as recovery's
 * retry callback.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class CancelCustomerDeliveryTaskRetry(private val transport: EggApiTransport) {
    suspend operator fun invoke(request: Request): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
}
