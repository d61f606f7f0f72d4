/*
 * Runs an already built request through the shared transport and hands back the buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class ConfirmPurchaseCashPrepaymentExecutor(
    private val transport: EggApiTransport,
) {

    suspend fun fetch(
        request: Request,
    ): BufferedApiResponse {
        // Any read retry is handled inside the transport.
        return transport.executeBufferedWithReadRetry(request)
    }
}
