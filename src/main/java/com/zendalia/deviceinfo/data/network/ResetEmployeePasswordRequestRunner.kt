/*
 * Sends a password-reset request through the shared transport and returns its buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class ResetEmployeePasswordRequestRunner(
    private val transport: EggApiTransport,
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
}
