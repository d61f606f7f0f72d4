/*
 * Exposes the transport's buffered execution with read retry as a suspend function value that
 * online recovery can call.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class WithdrawBufferedExecutor(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {

    override suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
