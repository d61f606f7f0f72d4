/*
 * Suspending wrapper whose only job is delegating requests to the transport.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class CustomerDeliveryDepositExecutor(
    private val transport: EggApiTransport,
) {
    /**
     * Buffering and any retry behaviour come entirely from the transport.
     */
    suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
