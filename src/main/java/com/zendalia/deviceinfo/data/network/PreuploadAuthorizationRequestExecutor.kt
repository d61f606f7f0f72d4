/*
 * Runs a preupload authorization request through the shared transport and returns its buffered
 * response, with no handling of its own.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class PreuploadAuthorizationRequestExecutor(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
