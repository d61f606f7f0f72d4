/*
 * Runs an evidence-authorization request through the transport's buffered read-retry execution.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class EvidenceAuthorizationExecutor(private val transport: EggApiTransport) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
}
