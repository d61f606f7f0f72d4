/*
 * Wraps the shared transport as a suspending function, so a caller passes a Request and gets a
 * BufferedApiResponse back.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class LoginPhoneResultExecutor(
    private val transport: EggApiTransport
) : suspend (Request) -> BufferedApiResponse {
    override suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
