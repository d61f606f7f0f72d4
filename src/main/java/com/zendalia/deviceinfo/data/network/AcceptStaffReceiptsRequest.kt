/*
 * Runs a prebuilt request through the shared transport's read-retry execution and returns the
 * buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class AcceptStaffReceiptsRequest(
    private val transport: EggApiTransport,
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
