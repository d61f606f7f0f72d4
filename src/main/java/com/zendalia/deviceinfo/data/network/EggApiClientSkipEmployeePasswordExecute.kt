/*
 * Wraps the transport's buffered call with read retry as the suspend execute callback passed to
 * executeHttp.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class EggApiClientSkipEmployeePasswordExecute(
    private val transport: EggApiTransport
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
