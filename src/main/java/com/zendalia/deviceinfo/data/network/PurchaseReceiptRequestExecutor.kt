/*
 * Hands a purchase receipt request to the transport's buffered execution with read retry and
 * returns its buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class PurchaseReceiptRequestExecutor(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    override suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
