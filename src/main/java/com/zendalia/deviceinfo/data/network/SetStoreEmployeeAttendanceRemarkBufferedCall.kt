/*
 * Wraps the transport's buffered execution with read retry as a suspend function value that takes
 * a Request and returns a BufferedApiResponse.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class SetStoreEmployeeAttendanceRemarkBufferedCall(
    private val transport: EggApiTransport,
) : suspend (
    Request,
) -> BufferedApiResponse {
    override suspend fun invoke(
        request: Request,
    ): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
}
