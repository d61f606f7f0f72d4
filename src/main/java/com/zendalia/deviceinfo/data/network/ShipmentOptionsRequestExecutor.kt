/*
 * Sends an OkHttp request through the transport's executeBufferedWithReadRetry, suspending until
 * its BufferedApiResponse arrives.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class ShipmentOptionsRequestExecutor(private val transport: EggApiTransport) {

    suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
