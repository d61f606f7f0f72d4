/*
 * Passes a prepared request straight to the transport's buffered execute-with-retry call and
 * returns that buffered response unchanged.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class ChangeCustomerDeliveryPaymentMethodExecutor(
    private val transport: EggApiTransport
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
