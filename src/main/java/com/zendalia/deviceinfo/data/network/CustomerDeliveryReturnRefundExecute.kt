/*
 * Runs a request through the transport's buffered read-retry execution, used as online recovery's
 * send step.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class CustomerDeliveryReturnRefundExecute(
    private val transport: EggApiTransport,
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
