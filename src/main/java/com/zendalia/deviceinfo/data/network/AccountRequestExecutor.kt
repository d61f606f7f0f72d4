/*
 * Wraps transport.executeBufferedWithReadRetry as a suspend function value that AccountExecution
 * passes to onlineRecovery.executeHttp.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class AccountRequestExecutor(
    private val transport: EggApiTransport
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
