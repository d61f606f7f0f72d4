/*
 * Exposes the transport's buffered execution with read retries as a suspend function value that
 * takes a Request.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class StoreJobEmployeesExecutor(private val transport: EggApiTransport) : suspend (Request) -> BufferedApiResponse {
    override suspend operator fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
