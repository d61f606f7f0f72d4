/*
 * Sends an employee statistics request through the shared transport and returns its buffered
 * response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class EmployeeStatisticsCall(
    private val transport: EggApiTransport
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse {
        // The request passes through unchanged, with retrying left to the transport.
        return transport.executeBufferedWithReadRetry(request)
    }
}
