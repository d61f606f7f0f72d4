/*
 * Wraps the transport's executeBufferedWithReadRetry as a suspend function from Request to
 * BufferedApiResponse, so callers can pass it around as a value.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class EmployeePermissionsBufferedRequest(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse {
        return with(transport) {
            executeBufferedWithReadRetry(request)
        }
    }
}
