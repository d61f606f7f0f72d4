/*
 * Executes a request through the shared transport's executeBufferedWithReadRetry and returns its
 * BufferedApiResponse.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class ConfirmPaymentQrUploadExecutor(
    private val transport: EggApiTransport
) {
    /**
     * Suspends until the transport call finishes.
     */
    suspend operator fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
