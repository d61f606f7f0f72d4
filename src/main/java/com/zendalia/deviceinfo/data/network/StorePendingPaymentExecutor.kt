/*
 * Runs a pending-payment request through the shared transport and returns the fully buffered
 * response, with read retries applied.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class StorePendingPaymentExecutor(
    private val transport: EggApiTransport,
) : suspend (@JvmSuppressWildcards Request) -> BufferedApiResponse {
    override suspend operator fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
