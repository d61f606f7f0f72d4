/*
 * Hands a confirm-loss evidence request to the transport's buffered execution with read retry and
 * returns its buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class ConfirmLossEvidenceRequestSender(
    private val transport: EggApiTransport,
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
