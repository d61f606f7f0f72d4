/*
 * Executes a cancel-purchase request by handing it to the transport's executeBufferedWithReadRetry
 * and returning that BufferedApiResponse unchanged.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class CancelCustomerPurchaseTaskCall(
    private val transport: EggApiTransport
) : suspend (Request) -> BufferedApiResponse {
    override suspend operator fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
