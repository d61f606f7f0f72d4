/*
 * Wraps the transport's buffered execution with read retry as a suspending Request-to-response
 * function.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class LoginPasswordExecuteLambda(private val transport: EggApiTransport) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
}
