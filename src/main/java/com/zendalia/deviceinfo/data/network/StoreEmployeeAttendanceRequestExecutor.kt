/*
 * Hands an attendance request to the shared transport's executeBufferedWithReadRetry and returns
 * its buffered response unchanged.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class StoreEmployeeAttendanceRequestExecutor(
    private val transport: EggApiTransport
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
