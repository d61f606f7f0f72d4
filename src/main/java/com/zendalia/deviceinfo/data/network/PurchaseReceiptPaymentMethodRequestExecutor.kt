/*
 * Turns the transport into a suspending function from request to buffered response, leaving any
 * read retries entirely to the transport.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class PurchaseReceiptPaymentMethodRequestExecutor(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
