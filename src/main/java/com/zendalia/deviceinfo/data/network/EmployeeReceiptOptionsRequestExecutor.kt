/*
 * Passes a prepared OkHttp request to the transport's executeBufferedWithReadRetry and returns its
 * BufferedApiResponse unchanged.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class EmployeeReceiptOptionsRequestExecutor(
    private val transport: EggApiTransport,
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
