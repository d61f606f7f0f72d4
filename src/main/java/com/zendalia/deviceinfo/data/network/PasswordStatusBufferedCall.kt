/*
 * Exposes the transport's buffered execution as a suspend function that takes a prepared Request
 * and yields a BufferedApiResponse.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

/**
 * Runs the password-status request through the transport's buffered call, which retries on read failure.
 */
class PasswordStatusBufferedCall(
    private val transport: EggApiTransport,
) {
    /**
     * The request passes straight to the transport, and any exception it raises reaches the
     * caller.
     */
    suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
