/*
 * Hands a prepared OkHttp request to the transport's executeBufferedWithReadRetry, as a suspend
 * function value that returns its BufferedApiResponse.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class AuthSupportApiDetailExecuteRequest(
    private val transport: EggApiTransport
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
